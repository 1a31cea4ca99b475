/*
 * Dagger binding that builds GcmRegistrationService and fills its three injected fields. attach
 * asks the Linker for bindings of SharedPreferences, RequestQueue and Session by their keys.
 * getDependencies reports those bindings so the graph can link and check them. get creates the
 * service with its no-argument constructor and hands it to injectMembers, which copies each
 * binding's value into the matching field. attach must run before get or injectMembers, because
 * the binding fields stay null until then.
 */
package com.belvomex.hubapp.service;

import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.belvomex.hubapp.auth.Session;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class GcmRegistrationService$$InjectAdapter extends Binding<GcmRegistrationService> implements Provider<GcmRegistrationService>, MembersInjector<GcmRegistrationService> {
  private Binding<SharedPreferences> mPrefs;
  private Binding<RequestQueue> mRequestQueue;
  private Binding<Session> mSession;

  public GcmRegistrationService$$InjectAdapter() {
    // The arguments are the provide key, the members key, false so the binding is not a singleton,
    // and the class that requires it; with false, each get call builds a new service.
    super("com.belvomex.hubapp.service.GcmRegistrationService", "members/com.belvomex.hubapp.service.GcmRegistrationService", false, GcmRegistrationService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mPrefs = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", GcmRegistrationService.class, getClass().getClassLoader());
    mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", GcmRegistrationService.class, getClass().getClassLoader());
    mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", GcmRegistrationService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings are members-injection dependencies, because the service is built with its
    // no-argument constructor; getBindings is left empty.
    injectMembersBindings.add(mPrefs);
    injectMembersBindings.add(mRequestQueue);
    injectMembersBindings.add(mSession);
  }

  @Override
  public GcmRegistrationService get() {
    GcmRegistrationService result = new GcmRegistrationService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(GcmRegistrationService object) {
    object.mPrefs = mPrefs.get();
    object.mRequestQueue = mRequestQueue.get();
    object.mSession = mSession.get();
  }

}
