/*
 * Dagger 1 binding that builds CouchDbPullService and fills its mSession field. attach resolves
 * the Session binding through the linker, and getDependencies reports it as a members dependency
 * so the graph can check it. get and injectMembers then read it, so attach must run before either
 * of them.
 */
package com.belvomex.hubapp.replication;

import com.belvomex.hubapp.auth.Session;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CouchDbPullService$$InjectAdapter extends Binding<CouchDbPullService> implements Provider<CouchDbPullService>, MembersInjector<CouchDbPullService> {
    private Binding<Session> mSession;

    /**
     * Registers the provide key and the members key for the class; false marks the binding as not
     * a singleton, so each get builds a new service object.
     */
    public CouchDbPullService$$InjectAdapter() {
        super("com.belvomex.hubapp.replication.CouchDbPullService", "members/com.belvomex.hubapp.replication.CouchDbPullService", false, CouchDbPullService.class);
    }

    @Override // dagger.internal.Binding
    public void attach(Linker linker) {
        this.mSession = (Binding) linker.requestBinding("com.belvomex.hubapp.auth.Session", CouchDbPullService.class, getClass().getClassLoader());
    }

    @Override // dagger.internal.Binding
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.mSession);
    }

    @Override // javax.inject.Provider
    public CouchDbPullService get() {
        CouchDbPullService result = new CouchDbPullService();
        injectMembers(result);
        return result;
    }

    @Override // dagger.MembersInjector
    public void injectMembers(CouchDbPullService object) {
        object.mSession = this.mSession.get();
    }
}
