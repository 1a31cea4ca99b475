/*
 * Dagger binding that creates and fills in a PhotoPostUploadService. attach asks the linker for
 * the Session and RemoteLogger bindings, and getDependencies reports both as member-injection
 * dependencies. get builds the service with its no-argument constructor and then calls
 * injectMembers, which copies each binding's current value into the matching field. attach must
 * run before get or injectMembers, because the two binding fields stay null until then.
 */
package com.belvomex.hubapp.service;

import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.log.RemoteLogger;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding between a constructor injection and a field injection.
 */
public final class PhotoPostUploadService$$InjectAdapter extends Binding<PhotoPostUploadService>
        implements Provider<PhotoPostUploadService>, MembersInjector<PhotoPostUploadService> {
    private Binding<Session> mSession;
    private Binding<RemoteLogger> mLogger;

    public PhotoPostUploadService$$InjectAdapter() {
        // Passes both the plain key and the "members/" key, so this adapter answers lookups for
        // the type and for injecting its fields.
        super("com.belvomex.hubapp.service.PhotoPostUploadService", "members/com.belvomex.hubapp.service.PhotoPostUploadService", false, PhotoPostUploadService.class);
    }

    @Override
    public void attach(Linker linker) {
        mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", PhotoPostUploadService.class, getClass().getClassLoader());
        mLogger = (Binding<RemoteLogger>) linker.requestBinding("com.belvomex.hubapp.log.RemoteLogger", PhotoPostUploadService.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The service is built with a no-argument constructor, so getBindings gets nothing and
        // both dependencies count as field dependencies.
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mLogger);
    }

    @Override
    public PhotoPostUploadService get() {
        PhotoPostUploadService result = new PhotoPostUploadService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PhotoPostUploadService object) {
        // These assignments depend on the service's fields having package access, since the
        // adapter lives in the same package.
        object.mSession = mSession.get();
        object.mLogger = mLogger.get();
    }

}
