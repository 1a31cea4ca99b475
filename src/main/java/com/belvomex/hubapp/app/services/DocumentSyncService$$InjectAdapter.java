package com.belvomex.hubapp.app.services;

import android.content.SharedPreferences;

import com.couchbase.lite.Manager;
import com.belvomex.hubapp.log.RemoteLogger;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**A binding for {@link com.belvomex.hubapp.app.services.DocumentSyncService}
    *
    * Injected Members:
    *   com.couchbase.lite.Manager com.belvomex.hubapp.app.services.DocumentSyncService.mDatabaseManager
    *   android.content.SharedPreferences com.belvomex.hubapp.app.services.DocumentSyncService.mPrefs
    *   com.belvomex.hubapp.log.RemoteLogger com.belvomex.hubapp.app.services.DocumentSyncService.mLogger
    */
public final class DocumentSyncService$$InjectAdapter extends Binding<DocumentSyncService> implements Provider<DocumentSyncService>, MembersInjector<DocumentSyncService> {
  private Binding<Manager> mDatabaseManager;
  private Binding<SharedPreferences> mPrefs;
  private Binding<RemoteLogger> mLogger;

  public DocumentSyncService$$InjectAdapter() {
    // Arguments: the provider key, the members-injection key, not a singleton, and the class that
    // requires the binding.
    super("com.belvomex.hubapp.app.services.DocumentSyncService", "members/com.belvomex.hubapp.app.services.DocumentSyncService", false, com.belvomex.hubapp.app.services.DocumentSyncService.class);
  }

  /**
    * Used internally to link bindings/providers together at run time
    * according to their dependency graph.
    */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified type names and must match what the object graph provides, or
    // linking fails.
    mDatabaseManager = (Binding<Manager>) linker.requestBinding("com.couchbase.lite.Manager", DocumentSyncService.class, getClass().getClassLoader());
    mPrefs = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", DocumentSyncService.class, getClass().getClassLoader());
    mLogger = (Binding<RemoteLogger>) linker.requestBinding("com.belvomex.hubapp.log.RemoteLogger", DocumentSyncService.class, getClass().getClassLoader());
  }

  /**
    * Used internally gather dependencies.
    */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as members-injection dependencies, because the fields are set after the service is
    // constructed.
    injectMembersBindings.add(mDatabaseManager);
    injectMembersBindings.add(mPrefs);
    injectMembersBindings.add(mLogger);
  }

  /**
    * Returns a fully-injected instance of {@link com.belvomex.hubapp.app.services.DocumentSyncService}.
    *   This method will be used as JIT binding's factory method.
    */
  @Override
  public DocumentSyncService get() {
    // Used only for just-in-time construction. Android creates the real service, which injects
    // itself in onCreate.
    com.belvomex.hubapp.app.services.DocumentSyncService result = new com.belvomex.hubapp.app.services.DocumentSyncService();
    injectMembers(result);
    return result;
  }

  /**
    * Injects dependencies into the fields and methods of {@code instance}.
    *   This method will be used to inject instances of {@link
    * com.belvomex.hubapp.app.services.DocumentSyncService} that were created by JVM.  Those
    * instances are not constructed using our dependency injection
    * constructors, but require injection of their fields and methods.
    */
  @Override
  public void injectMembers(DocumentSyncService object) {
    // The fields stay null until this runs, and onCreate needs them to build the sync adapter.
    object.mDatabaseManager = mDatabaseManager.get();
    object.mPrefs = mPrefs.get();
    object.mLogger = mLogger.get();
  }

}
