/*
 * Lets the injection linker build a PendingInvitePreferenceFragment and fill its Session and
 * EventTracker fields. attach resolves both bindings by type name and must run before anything
 * else. getDependencies lists them as members-injection dependencies. get creates the fragment
 * with its no-argument constructor and passes it to injectMembers, which assigns one value from
 * each binding to the fragment's package-visible fields. The fragment calls inject on its
 * application object in onCreate, so it receives its fields without being built here.
 */
package com.belvomex.hubapp.app.settings;

import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.tracking.EventTracker;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a fragment that supports members injection.
 */
public final class PendingInvitePreferenceFragment$$InjectAdapter extends Binding<PendingInvitePreferenceFragment>
        implements Provider<PendingInvitePreferenceFragment>, MembersInjector<PendingInvitePreferenceFragment> {

    /**
     * Bindings to other Dagger bindings this fragment injects.
     */
    private Binding<Session> mSession;
    private Binding<EventTracker> mEventTracker;

    /**
     * Creates a new binding to the constructor and any class members that
     * need injection.
     */
    public PendingInvitePreferenceFragment$$InjectAdapter() {
        // Registered under two keys: the plain type name for creating a new fragment, and the
        // members/ prefixed name for injecting one that already exists.
        super("com.belvomex.hubapp.app.settings.PendingInvitePreferenceFragment",
                "members/com.belvomex.hubapp.app.settings.PendingInvitePreferenceFragment",
                false, PendingInvitePreferenceFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        // Looked up by fully qualified type name, with this adapter's class loader used to load
        // the type.
        mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session",
                PendingInvitePreferenceFragment.class, getClass().getClassLoader());
        mEventTracker = (Binding<EventTracker>) linker.requestBinding("com.belvomex.hubapp.tracking.EventTracker",
                PendingInvitePreferenceFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings are needed only for members injection, so nothing is added to the
        // constructor set.
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mEventTracker);
    }

    @Override
    public PendingInvitePreferenceFragment get() {
        PendingInvitePreferenceFragment result = new PendingInvitePreferenceFragment();
        // Fields are set right after construction, so a returned fragment is ready to use.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PendingInvitePreferenceFragment object) {
        object.mSession = mSession.get();
        object.mEventTracker = mEventTracker.get();
    }

}
