/*
 * Lets the injection linker build a FileUploadSyncService and fill its Session and RemoteLogger
 * fields. attach must run first to resolve both field bindings by type name. getDependencies then
 * reports them as members-injection dependencies. get creates the service with its no-argument
 * constructor and passes it to injectMembers, which copies one value from each binding into the
 * service's package-visible fields.
 */
package com.belvomex.hubapp.app.services;

import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.log.RemoteLogger;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a service that supports class members injection.
 */
public final class FileUploadSyncService$$InjectAdapter extends Binding<FileUploadSyncService>
        implements Provider<FileUploadSyncService>, MembersInjector<FileUploadSyncService> {

    /**
     * Bindings to other Dagger bindings this service injects.
     */
    private Binding<Session> mSession;
    private Binding<RemoteLogger> mLogger;

    /**
     * Creates a new binding to the constructor and any class members that
     * need injection.
     */
    public FileUploadSyncService$$InjectAdapter() {
        // Registered under two keys: the plain type name for providing a new service, and the
        // members/ prefixed name for injecting an existing instance.
        super("com.belvomex.hubapp.app.services.FileUploadSyncService",
                "members/com.belvomex.hubapp.app.services.FileUploadSyncService",
                false, FileUploadSyncService.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each binding is looked up by fully qualified type name, with this adapter's class loader
        // passed so the linker can load the type.
        mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session",
                FileUploadSyncService.class, getClass().getClassLoader());
        mLogger = (Binding<RemoteLogger>) linker.requestBinding("com.belvomex.hubapp.log.RemoteLogger",
                FileUploadSyncService.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mLogger);
    }

    @Override
    public FileUploadSyncService get() {
        FileUploadSyncService result = new FileUploadSyncService();
        // Fields are filled right after construction, so a returned service already holds both
        // collaborators.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FileUploadSyncService object) {
        object.mSession = mSession.get();
        object.mLogger = mLogger.get();
    }

}
