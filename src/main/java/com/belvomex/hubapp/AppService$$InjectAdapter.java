/*
 * Lets Dagger build and fill an AppService. The linker first hands attach a binding for each of
 * the six injected fields. getDependencies then reports all six as member-injection dependencies
 * so the graph can be checked, and injectMembers copies the value from each binding into the
 * matching field of the service. attach must run before getDependencies, get or injectMembers,
 * because the binding fields stay null until then.
 */
package com.belvomex.hubapp;

import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.chat.ChatManager;
import com.belvomex.hubapp.log.RemoteLogger;
import com.belvomex.hubapp.replication.SyncManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing com.belvomex.hubapp.AppService.
 * Used internally to inject class members.
 */
public final class AppService$$InjectAdapter extends Binding<AppService> implements Provider<AppService>, MembersInjector<AppService> {
  /**
   * Set only by attach. Each binding is read again on every injectMembers call, so each injection
   * asks it for a value afresh.
   */
  private Binding<Session> mSession;
  private Binding<RequestQueue> mRequestQueue;
  private Binding<RemoteLogger> mLogger;
  private Binding<SharedPreferences> mPreferences;
  private Binding<ChatManager> mChatManager;
  private Binding<SyncManager> mSyncManager;

  public AppService$$InjectAdapter() {
    // Registers under both the provider key and the members key of AppService. The false flag
    // marks the binding as not a singleton, so get does not reuse an earlier instance.
    super("com.belvomex.hubapp.AppService", "members/com.belvomex.hubapp.AppService", false, AppService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name of a field. AppService.class is passed as the
    // requiring type, and this adapter's class loader is used to resolve the key.
    mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", AppService.class, getClass().getClassLoader());
    mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", AppService.class, getClass().getClassLoader());
    mLogger = (Binding<RemoteLogger>) linker.requestBinding("com.belvomex.hubapp.log.RemoteLogger", AppService.class, getClass().getClassLoader());
    mPreferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", AppService.class, getClass().getClassLoader());
    mChatManager = (Binding<ChatManager>) linker.requestBinding("com.belvomex.hubapp.chat.ChatManager", AppService.class, getClass().getClassLoader());
    mSyncManager = (Binding<SyncManager>) linker.requestBinding("com.belvomex.hubapp.replication.SyncManager", AppService.class, getClass().getClassLoader());
  }

  /**
   * Used internally to gather a complete list of the transitive dependencies
   * of the injectable constructor and injectable fields of an object graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(mRequestQueue);
    injectMembersBindings.add(mLogger);
    injectMembersBindings.add(mPreferences);
    injectMembersBindings.add(mChatManager);
    injectMembersBindings.add(mSyncManager);
  }

  @Override
  public AppService get() {
    // The fields are assigned only after the no-argument constructor returns, so the AppService
    // constructor cannot use any injected dependency.
    AppService result = new AppService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AppService object) {
    // The target fields have package access in AppService, which lets this adapter in the same
    // package assign them directly without reflection.
    object.mSession = mSession.get();
    object.mRequestQueue = mRequestQueue.get();
    object.mLogger = mLogger.get();
    object.mPreferences = mPreferences.get();
    object.mChatManager = mChatManager.get();
    object.mSyncManager = mSyncManager.get();
  }
}
