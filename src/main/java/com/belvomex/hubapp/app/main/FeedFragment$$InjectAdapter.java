/*
 * Supplies FeedFragment instances and fills their injected fields for Dagger's object graph. The
 * linker first calls attach, which looks up one binding per injected field by string key, plus a
 * members binding for BaseFragment. getDependencies then reports all of them as members-injection
 * dependencies. injectMembers copies each binding's value into the matching package-visible field
 * and then lets the BaseFragment binding fill the inherited fields. get builds a fragment with the
 * no-argument constructor and injects it the same way.
 */
package com.belvomex.hubapp.app.main;

import android.content.SharedPreferences;

import com.android.volley.toolbox.ImageLoader;
import com.couchbase.lite.Manager;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.fragment.BaseFragment;
import com.belvomex.hubapp.tracking.EventTracker;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Uses Dagger to inject members of the FeedFragment.
 */
public final class FeedFragment$$InjectAdapter extends Binding<FeedFragment>
        implements Provider<FeedFragment>, MembersInjector<FeedFragment> {
    private Binding<Session> mSession;
    private Binding<EventTracker> mEventTracker;
    private Binding<ImageLoader> mImageLoader;
    private Binding<SharedPreferences> mPreferences;
    private Binding<Manager> mDbManager;

    private Binding<BaseFragment> supertype;

    public FeedFragment$$InjectAdapter() {
        // The second key, prefixed "members/", names the members-injection binding; false marks
        // this binding as not a singleton, so each get call returns a new fragment.
        super("com.belvomex.hubapp.app.main.FeedFragment", "members/com.belvomex.hubapp.app.main.FeedFragment", false, FeedFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", FeedFragment.class, getClass().getClassLoader());
        mEventTracker = (Binding<EventTracker>) linker.requestBinding("com.belvomex.hubapp.tracking.EventTracker", FeedFragment.class, getClass().getClassLoader());
        mImageLoader = (Binding<ImageLoader>) linker.requestBinding("com.android.volley.toolbox.ImageLoader", FeedFragment.class, getClass().getClassLoader());
        mPreferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", FeedFragment.class, getClass().getClassLoader());
        mDbManager = (Binding<Manager>) linker.requestBinding("com.couchbase.lite.Manager", FeedFragment.class, getClass().getClassLoader());
        // The two extra flags say the superclass need not have injectable members and that the
        // binding may come from a library, so the lookup still links when BaseFragment injects
        // nothing.
        supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.belvomex.hubapp.fragment.BaseFragment", FeedFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mEventTracker);
        injectMembersBindings.add(mImageLoader);
        injectMembersBindings.add(mPreferences);
        injectMembersBindings.add(mDbManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public FeedFragment get() {
        FeedFragment result = new FeedFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FeedFragment object) {
        // The bindings are null until attach has run, so injecting before linking throws a
        // NullPointerException.
        object.mSession = mSession.get();
        object.mEventTracker = mEventTracker.get();
        object.mImageLoader = mImageLoader.get();
        object.mPreferences = mPreferences.get();
        object.mDbManager = mDbManager.get();
        // Runs after the subclass fields are set, so BaseFragment's own injected fields are filled
        // last.
        supertype.injectMembers(object);
    }
}
