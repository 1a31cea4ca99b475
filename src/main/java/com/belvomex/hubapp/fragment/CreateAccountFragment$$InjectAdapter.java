/*
 * Dagger binding for CreateAccountFragment that can both build one and fill an existing one.
 * `attach` must run first: it looks up bindings for the session, the event tracker, the shared
 * preferences and the BaseFragment members. `getDependencies` reports those four to the graph.
 * `injectMembers` then copies each value into the fragment's package-visible fields and passes the
 * object on to the BaseFragment injector.
 */
package com.belvomex.hubapp.fragment;

import android.content.SharedPreferences;

import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.tracking.EventTracker;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Creates and injects account creation fragments.
 *
 * @see com.belvomex.hubapp.fragment.BaseFragment
 * @see com.belvomex.hubapp.fragment.CreateAccountFragment
 */
public final class CreateAccountFragment$$InjectAdapter extends Binding<CreateAccountFragment>
    implements Provider<CreateAccountFragment>, MembersInjector<CreateAccountFragment> {
  private Binding<Session> mSession;
  private Binding<EventTracker> mEventTracker;
  private Binding<SharedPreferences> mPreferences;
  private Binding<BaseFragment> supertype;

  /**
   * Registers under both the provider key and the "members/" key, so the graph can either
   * construct the fragment or inject one that Android created; the false flag means each get()
   * builds a new instance.
   */
  public CreateAccountFragment$$InjectAdapter() {
    super("com.belvomex.hubapp.fragment.CreateAccountFragment", "members/com.belvomex.hubapp.fragment.CreateAccountFragment",
        false, CreateAccountFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session",
        CreateAccountFragment.class, getClass().getClassLoader());
    mEventTracker = (Binding<EventTracker>) linker.requestBinding("com.belvomex.hubapp.tracking.EventTracker",
        CreateAccountFragment.class, getClass().getClassLoader());
    mPreferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences",
        CreateAccountFragment.class, getClass().getClassLoader());
    // Uses the members key, so this binding injects BaseFragment's own fields into the object
    // rather than building a BaseFragment.
    supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.belvomex.hubapp.fragment.BaseFragment",
        CreateAccountFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * All four go into injectMembersBindings and getBindings stays empty, because the fragment is
   * built with a no-argument constructor.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(mEventTracker);
    injectMembersBindings.add(mPreferences);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CreateAccountFragment get() {
    // Builds with the no-argument constructor, then injects, so the returned fragment already has
    // its session, tracker and preferences set.
    CreateAccountFragment result = new CreateAccountFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CreateAccountFragment object) {
    // The three fields are assigned before the supertype injector runs, so BaseFragment's fields
    // are filled last.
    object.mSession = mSession.get();
    object.mEventTracker = mEventTracker.get();
    object.mPreferences = mPreferences.get();
    supertype.injectMembers(object);
  }
}
