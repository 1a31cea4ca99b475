/*
 * Dagger binding that creates GroupSettingsActivity and fills its injected fields. attach looks up
 * bindings for Session, UpgradePolicy and the members-only binding of BasePreferenceActivity.
 * getDependencies reports all three as members dependencies, and get builds a new activity and
 * injects it. attach must run before get or injectMembers, because the three binding fields stay
 * null until then.
 */
package com.belvomex.hubapp.activity;

import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.payment.UpgradePolicy;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.belvomex.hubapp.activity.GroupSettingsActivity}
 */
public final class GroupSettingsActivity$$InjectAdapter extends Binding<GroupSettingsActivity>
        implements Provider<GroupSettingsActivity>, MembersInjector<GroupSettingsActivity> {
    private Binding<Session> mSession;
    private Binding<UpgradePolicy> mUpgradePolicy;
    private Binding<BasePreferenceActivity> supertype;

    public GroupSettingsActivity$$InjectAdapter() {
        // The first key is used to provide the activity and the "members/" key to inject an
        // existing instance. The false flag marks the binding as not a singleton, so each get()
        // builds a new activity.
        super("com.belvomex.hubapp.activity.GroupSettingsActivity", "members/com.belvomex.hubapp.activity.GroupSettingsActivity", false, GroupSettingsActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", GroupSettingsActivity.class, getClass().getClassLoader());
        mUpgradePolicy = (Binding<UpgradePolicy>) linker.requestBinding("com.belvomex.hubapp.payment.UpgradePolicy", GroupSettingsActivity.class, getClass().getClassLoader());
        // This uses the "members/" key of the superclass, so its injected fields are filled by its
        // own binding rather than by this adapter.
        supertype = (Binding<BasePreferenceActivity>) linker.requestBinding("members/com.belvomex.hubapp.activity.BasePreferenceActivity", GroupSettingsActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mUpgradePolicy);
        injectMembersBindings.add(supertype);
    }

    @Override
    public GroupSettingsActivity get() {
        GroupSettingsActivity result = new GroupSettingsActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(GroupSettingsActivity object) {
        object.mSession = mSession.get();
        object.mUpgradePolicy = mUpgradePolicy.get();
        // The two subclass fields are set first, then the superclass binding injects the fields
        // declared on BasePreferenceActivity into the same object.
        supertype.injectMembers(object);
    }

}
