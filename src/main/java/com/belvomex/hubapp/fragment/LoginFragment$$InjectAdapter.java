/*
 * Connects LoginFragment to the Dagger object graph. attach looks up bindings for Session,
 * EventTracker and the members key of BaseFragment, and getDependencies reports them to the graph.
 * get and injectMembers then use them to fill the fragment's two injected fields and after that
 * the fields of its superclass. attach must run before get or injectMembers, because those read
 * the bindings it stores.
 */
package com.belvomex.hubapp.fragment;

import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.tracking.EventTracker;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LoginFragment$$InjectAdapter extends Binding<LoginFragment> implements Provider<LoginFragment>, MembersInjector<LoginFragment> {
  private Binding<Session> mSession;
  private Binding<EventTracker> mTracker;
  private Binding<BaseFragment> baseFragmentBinding;

  public LoginFragment$$InjectAdapter() {
    // Both the provide key and the members/ key are registered, and false marks the binding as not
    // a singleton, so each get() builds a new fragment.
    super("com.belvomex.hubapp.fragment.LoginFragment", "members/com.belvomex.hubapp.fragment.LoginFragment", false, LoginFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", LoginFragment.class, getClass().getClassLoader());
    mTracker = (Binding<EventTracker>) linker.requestBinding("com.belvomex.hubapp.tracking.EventTracker", LoginFragment.class, getClass().getClassLoader());
    baseFragmentBinding = (Binding<BaseFragment>) linker.requestBinding("members/com.belvomex.hubapp.fragment.BaseFragment", LoginFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(mTracker);
    injectMembersBindings.add(baseFragmentBinding);
  }

  @Override
  public LoginFragment get() {
    LoginFragment result = new LoginFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LoginFragment object) {
    object.mSession = mSession.get();
    object.mTracker = mTracker.get();
    // Delegating to the BaseFragment members binding fills the superclass's injected fields after
    // this class's own.
    baseFragmentBinding.injectMembers(object);
  }

}
