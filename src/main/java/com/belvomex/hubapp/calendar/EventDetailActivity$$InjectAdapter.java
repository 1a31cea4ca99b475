package com.belvomex.hubapp.calendar;

import com.android.volley.toolbox.ImageLoader;
import com.belvomex.hubapp.activity.BaseDetailActivity;
import com.belvomex.hubapp.auth.Session;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@code EventDetailActivity}.
 * Injected fields:
 *    ImageLoader mImageLoader
 *    Session mSession
 * Direct supertypes:
 *    BaseDetailActivity
 */
public final class EventDetailActivity$$InjectAdapter extends Binding<EventDetailActivity> implements Provider<EventDetailActivity>, MembersInjector<EventDetailActivity> {
  private Binding<ImageLoader> mImageLoader;
  private Binding<Session> mSession;
  private Binding<BaseDetailActivity> supertype;

  public EventDetailActivity$$InjectAdapter() {
    // Arguments are the provide key, the members key, false for not a singleton, and the class
    // that requires the binding.
    super("com.belvomex.hubapp.calendar.EventDetailActivity", "members/com.belvomex.hubapp.calendar.EventDetailActivity", false, EventDetailActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    mImageLoader = (Binding<ImageLoader>) linker.requestBinding("com.android.volley.toolbox.ImageLoader", EventDetailActivity.class, getClass().getClassLoader());
    mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", EventDetailActivity.class, getClass().getClassLoader());
    // Requested by its members key so that the base class's injected fields are filled too.
    supertype = (Binding<BaseDetailActivity>) linker.requestBinding("members/com.belvomex.hubapp.activity.BaseDetailActivity", EventDetailActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to get dependencies of bindings.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mImageLoader);
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-constructed instance of {@code EventDetailActivity}.
   */
  @Override
  public EventDetailActivity get() {
    EventDetailActivity result = new EventDetailActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the {@code @Inject} annotated fields of the given instance,
   * then the supertype's members.
   */
  @Override
  public void injectMembers(EventDetailActivity object) {
    // Own fields are filled first, then the supertype's fields. Renaming or retyping these fields
    // requires matching changes here.
    object.mImageLoader = mImageLoader.get();
    object.mSession = mSession.get();
    supertype.injectMembers(object);
  }

}
