/*
 * Dagger binding that creates and injects a ReminderReceiver. attach requests the Session binding
 * from the linker, getDependencies reports it as a field dependency, and injectMembers assigns its
 * value to the receiver's package-access field. attach must run before get or injectMembers.
 */
package com.belvomex.hubapp.service;

import com.belvomex.hubapp.auth.Session;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding between a constructor injection and a field injection.
 */
public final class ReminderReceiver$$InjectAdapter extends Binding<ReminderReceiver>
        implements Provider<ReminderReceiver>, MembersInjector<ReminderReceiver> {
    private Binding<Session> mSession;

    public ReminderReceiver$$InjectAdapter() {
        super("com.belvomex.hubapp.service.ReminderReceiver", "members/com.belvomex.hubapp.service.ReminderReceiver", false, ReminderReceiver.class);
    }

    @Override
    public void attach(Linker linker) {
        mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", ReminderReceiver.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The receiver has a no-argument constructor, so only the field dependency is reported and
        // getBindings stays empty.
        injectMembersBindings.add(mSession);
    }

    @Override
    public ReminderReceiver get() {
        // Each call builds a new receiver and injects it straight away.
        ReminderReceiver result = new ReminderReceiver();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ReminderReceiver object) {
        object.mSession = mSession.get();
    }

}
