/*
 * Supplies ProfileActivity instances to Dagger and fills in their injected fields. attach looks up
 * a binding for each of the three field types and for the members binding of BaseFragmentActivity.
 * getDependencies reports those bindings so the linker can resolve them. get builds an instance
 * with the no-argument constructor and passes it to injectMembers, which sets the fields and then
 * hands the object to the superclass binding. attach must run before get or injectMembers, because
 * the binding fields are null until then.
 */
package com.belvomex.hubapp.app.settings;

import com.android.volley.toolbox.ImageLoader;
import com.belvomex.hubapp.activity.BaseFragmentActivity;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.payment.UpgradePolicy;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding between a ProfileActivity's dependencies and the ProfileActivity.
 */
public final class ProfileActivity$$InjectAdapter extends Binding<ProfileActivity>
        implements Provider<ProfileActivity>, MembersInjector<ProfileActivity> {
    /**
     * Each binding field stays null until attach assigns it.
     */
    private Binding<Session> mSession;
    private Binding<ImageLoader> mImageLoader;
    private Binding<UpgradePolicy> mUpgradePolicy;
    private Binding<BaseFragmentActivity> supertype;

    public ProfileActivity$$InjectAdapter() {
        // The first key serves provision and the "members/" key serves field injection alone.
        // false marks the binding as not a singleton, so each get builds a new activity.
        super("com.belvomex.hubapp.app.settings.ProfileActivity", "members/com.belvomex.hubapp.app.settings.ProfileActivity", false, ProfileActivity.class);
    }

    /**
     * Requests the bindings for the injected fields and for the superclass's members.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", ProfileActivity.class, getClass().getClassLoader());
        mImageLoader = (Binding<ImageLoader>) linker.requestBinding("com.android.volley.toolbox.ImageLoader", ProfileActivity.class, getClass().getClassLoader());
        mUpgradePolicy = (Binding<UpgradePolicy>) linker.requestBinding("com.belvomex.hubapp.payment.UpgradePolicy", ProfileActivity.class, getClass().getClassLoader());
        // The "members/" prefix asks for BaseFragmentActivity's field injector rather than a
        // provider of that type. The extra flags set this request apart from the three field
        // requests above.
        supertype = (Binding<BaseFragmentActivity>) linker.requestBinding("members/com.belvomex.hubapp.activity.BaseFragmentActivity", ProfileActivity.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Adds the bindings that member injection depends on to {@code injectMembersBindings}.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // getBindings stays empty because get uses only the no-argument constructor, so all
        // dependencies come from member injection.
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mImageLoader);
        injectMembersBindings.add(mUpgradePolicy);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns a fully-injected instance of {@code ProfileActivity}.
     */
    @Override public ProfileActivity get() {
        ProfileActivity result = new ProfileActivity();
        injectMembers(result);
        return result;
    }

    /**
     * Injects {@code ProfileActivity}'s fields, possibly overwriting existing
     * values.
     */
    @Override public void injectMembers(ProfileActivity object) {
        // Subclass fields are set first and the superclass's members after them, through the
        // supertype binding.
        object.mSession = mSession.get();
        object.mImageLoader = mImageLoader.get();
        object.mUpgradePolicy = mUpgradePolicy.get();
        supertype.injectMembers(object);
    }
}
