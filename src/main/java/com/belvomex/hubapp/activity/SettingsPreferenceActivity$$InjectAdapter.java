package com.belvomex.hubapp.activity;

import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.payment.UpgradePolicy;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A <code>{@link Binding}<{@link SettingsPreferenceActivity}></code> implementation which satisfies Dagger's
 * infrastructure requirements including:
 * <ul>
 * <li>Injecting {@link javax.inject.Inject} annotated fields</li>
 * <li>Providing this's implementation of {@link Provider#get}</li>
 * </ul>
 */
public final class SettingsPreferenceActivity$$InjectAdapter extends Binding<SettingsPreferenceActivity> implements
    Provider<SettingsPreferenceActivity>, MembersInjector<SettingsPreferenceActivity> {
    /**
     * Dagger binding that injects the session and upgrade policy fields, then the fields declared
     * by BasePreferenceActivity.
     */
    private Binding<Session> mSession;
    private Binding<UpgradePolicy> mUpgradePolicy;
    private Binding<BasePreferenceActivity> supertype;

    public SettingsPreferenceActivity$$InjectAdapter() {
        // First key is the provider key, second the members-injection key. false means not a
        // singleton.
        super("com.belvomex.hubapp.activity.SettingsPreferenceActivity",
                "members/com.belvomex.hubapp.activity.SettingsPreferenceActivity", false,
                SettingsPreferenceActivity.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session",
                SettingsPreferenceActivity.class, getClass().getClassLoader());
        mUpgradePolicy = (Binding<UpgradePolicy>) linker.requestBinding("com.belvomex.hubapp.payment.UpgradePolicy",
                SettingsPreferenceActivity.class, getClass().getClassLoader());
        // A members-only key for the base class, so its own @Inject fields are filled through its
        // adapter.
        supertype = (Binding<BasePreferenceActivity>) linker.requestBinding(
                "members/com.belvomex.hubapp.activity.BasePreferenceActivity", SettingsPreferenceActivity.class, getClass()
                        .getClassLoader(), false, true);
    }

    /**
     * Used internally to obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three are members-injection dependencies. get() needs none, because the constructor
        // takes no arguments.
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mUpgradePolicy);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns a fully-injected instance of this's type.
     */
    @Override
    public SettingsPreferenceActivity get() {
        // Android normally creates activities itself, so injectMembers on an existing instance is
        // the usual path.
        SettingsPreferenceActivity result = new SettingsPreferenceActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the {@link javax.inject.Inject} annotated fields in the given instance,
     * then the members of its supertype.
     */
    @Override
    public void injectMembers(SettingsPreferenceActivity object) {
        object.mSession = mSession.get();
        object.mUpgradePolicy = mUpgradePolicy.get();
        // Supertype fields are injected after this class's own fields.
        supertype.injectMembers(object);
    }

}
