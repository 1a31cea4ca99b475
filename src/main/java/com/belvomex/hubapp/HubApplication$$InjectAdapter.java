/*
 * Supplies HubApplication instances to the Dagger object graph and fills their injected fields.
 * attach must run first, because it asks the linker for the Manager and EventTracker bindings. get
 * builds a new instance with the no-argument constructor and passes it to injectMembers.
 * injectMembers copies one value from each resolved binding into the matching field.
 */
package com.belvomex.hubapp;

import com.couchbase.lite.Manager;
import com.belvomex.hubapp.tracking.EventTracker;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class HubApplication$$InjectAdapter extends Binding<HubApplication> implements Provider<HubApplication>, MembersInjector<HubApplication> {
  private Binding<Manager> mDbManager;
  private Binding<EventTracker> mEventTracker;

  public HubApplication$$InjectAdapter() {
    // The false flag makes this binding non-singleton, so every get call builds a new instance.
    super("com.belvomex.hubapp.HubApplication", "members/com.belvomex.hubapp.HubApplication", false, com.belvomex.hubapp.HubApplication.class);
  }

  @Override
  public void attach(Linker linker) {
    mDbManager = (Binding<Manager>) linker.requestBinding("com.couchbase.lite.Manager", com.belvomex.hubapp.HubApplication.class, getClass().getClassLoader());
    mEventTracker = (Binding<EventTracker>) linker.requestBinding("com.belvomex.hubapp.tracking.EventTracker", com.belvomex.hubapp.HubApplication.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are listed only as member-injection dependencies, because the instance is
    // built with no constructor arguments.
    injectMembersBindings.add(mDbManager);
    injectMembersBindings.add(mEventTracker);
  }

  @Override
  public HubApplication get() {
    HubApplication result = new HubApplication();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HubApplication object) {
    object.mDbManager = mDbManager.get();
    object.mEventTracker = mEventTracker.get();
  }
}
