/*
 * Dagger binding for HubGcmListenerService that fills its Session, RequestQueue and SyncManager
 * fields and then runs the injection for the GcmListenerService superclass. attach looks up each
 * binding through the Linker. The superclass binding is requested by its "members/" key, so it
 * injects members and never constructs an object. getDependencies reports all four bindings as
 * members-injection dependencies. get builds the service with its no-argument constructor and
 * passes it to injectMembers. attach must come first, since the bindings stay null until it runs.
 */
package com.belvomex.hubapp.service;

import com.android.volley.RequestQueue;
import com.google.android.gms.gcm.GcmListenerService;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.replication.SyncManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class HubGcmListenerService$$InjectAdapter extends Binding<HubGcmListenerService> implements Provider<HubGcmListenerService>, MembersInjector<HubGcmListenerService> {
  private Binding<Session> mSession;
  private Binding<RequestQueue> mRequestQueue;
  private Binding<SyncManager> mSyncManager;
  private Binding<GcmListenerService> supertype;

  public HubGcmListenerService$$InjectAdapter() {
    super("com.belvomex.hubapp.service.HubGcmListenerService", "members/com.belvomex.hubapp.service.HubGcmListenerService", false, HubGcmListenerService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", HubGcmListenerService.class, getClass().getClassLoader());
    mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", HubGcmListenerService.class, getClass().getClassLoader());
    mSyncManager = (Binding<SyncManager>) linker.requestBinding("com.belvomex.hubapp.replication.SyncManager", HubGcmListenerService.class, getClass().getClassLoader());
    // The two extra flags relax the lookup, so GcmListenerService can be linked even though it
    // declares no injected members of its own.
    supertype = (Binding<GcmListenerService>) linker.requestBinding("members/com.google.android.gms.gcm.GcmListenerService", HubGcmListenerService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(mRequestQueue);
    injectMembersBindings.add(mSyncManager);
    // Listing the supertype binding makes the graph link and validate the superclass injection
    // along with this class's own fields.
    injectMembersBindings.add(supertype);
  }

  @Override
  public HubGcmListenerService get() {
    HubGcmListenerService result = new HubGcmListenerService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HubGcmListenerService object) {
    object.mSession = mSession.get();
    object.mRequestQueue = mRequestQueue.get();
    object.mSyncManager = mSyncManager.get();
    // The subclass fields are assigned first, and then the superclass binding injects the
    // inherited members into the same object.
    supertype.injectMembers(object);
  }

}
