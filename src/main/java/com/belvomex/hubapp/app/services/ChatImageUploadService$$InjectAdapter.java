package com.belvomex.hubapp.app.services;

import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.belvomex.hubapp.auth.Session;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**A binding for {@link com.belvomex.hubapp.app.services.ChatImageUploadService}
    *
    * Injected Members:
    *   com.belvomex.hubapp.auth.Session com.belvomex.hubapp.app.services.ChatImageUploadService.mSession
    *   com.android.volley.RequestQueue com.belvomex.hubapp.app.services.ChatImageUploadService.mRequestQueue
    *   android.content.SharedPreferences com.belvomex.hubapp.app.services.ChatImageUploadService.mPreferences
    */
public final class ChatImageUploadService$$InjectAdapter extends Binding<ChatImageUploadService> implements Provider<ChatImageUploadService>, MembersInjector<ChatImageUploadService> {
  private Binding<Session> mSession;
  private Binding<RequestQueue> mRequestQueue;
  private Binding<SharedPreferences> mPreferences;

  public ChatImageUploadService$$InjectAdapter() {
    // Arguments: the provider key, the members-injection key, not a singleton, and the class that
    // requires the binding.
    super("com.belvomex.hubapp.app.services.ChatImageUploadService", "members/com.belvomex.hubapp.app.services.ChatImageUploadService", false, com.belvomex.hubapp.app.services.ChatImageUploadService.class);
  }

  /**
    * Used internally to link bindings/providers together at run time
    * according to their dependency graph.
    */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified type names and must match what the object graph provides, or
    // linking fails.
    mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", ChatImageUploadService.class, getClass().getClassLoader());
    mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", ChatImageUploadService.class, getClass().getClassLoader());
    mPreferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", ChatImageUploadService.class, getClass().getClassLoader());
  }

  /**
    * Used internally gather dependencies.
    */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These are listed as members-injection dependencies, since the fields are set after
    // construction rather than through a constructor.
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(mRequestQueue);
    injectMembersBindings.add(mPreferences);
  }

  /**
    * Returns a fully-injected instance of {@link com.belvomex.hubapp.app.services.ChatImageUploadService}.
    *   This method will be used as JIT binding's factory method.
    */
  @Override
  public ChatImageUploadService get() {
    // Used only for just-in-time construction. Android creates the real service, which injects
    // itself in onCreate.
    com.belvomex.hubapp.app.services.ChatImageUploadService result = new com.belvomex.hubapp.app.services.ChatImageUploadService();
    injectMembers(result);
    return result;
  }

  /**
    * Injects dependencies into the fields and methods of {@code instance}.
    *   This method will be used to inject instances of {@link
    * com.belvomex.hubapp.app.services.ChatImageUploadService} that were created by JVM.  Those
    * instances are not constructed using our dependency injection
    * constructors, but require injection of their fields and methods.
    */
  @Override
  public void injectMembers(ChatImageUploadService object) {
    // Values are fetched at injection time, so the fields stay null until inject() has run.
    object.mSession = mSession.get();
    object.mRequestQueue = mRequestQueue.get();
    object.mPreferences = mPreferences.get();
  }

}
