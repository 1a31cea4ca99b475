/*
 * Dagger 1 binding that creates ChatActivity and fills its injected fields. attach must run first:
 * it asks the linker for the Session and ImageLoader bindings and for BaseFragmentActivity's
 * members binding, and get and injectMembers then read from those three fields. getDependencies
 * reports all three as members-injection dependencies, with none for construction.
 */
package com.belvomex.hubapp.activity;

import com.android.volley.toolbox.ImageLoader;
import com.belvomex.hubapp.auth.Session;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger Adapter for {@link ChatActivity}.
 */
public final class ChatActivity$$InjectAdapter extends Binding<ChatActivity>
        implements Provider<ChatActivity>, MembersInjector<ChatActivity> {
    private Binding<Session> mSession;
    private Binding<ImageLoader> mImageLoader;
    private Binding<BaseFragmentActivity> supertype;

    public ChatActivity$$InjectAdapter() {
        // The provide key and the "members/" key both name ChatActivity, and false marks the
        // binding as not a singleton.
        super("com.belvomex.hubapp.activity.ChatActivity", "members/com.belvomex.hubapp.activity.ChatActivity", false, ChatActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        mSession = (Binding<Session>) linker.requestBinding("com.belvomex.hubapp.auth.Session", ChatActivity.class, getClass().getClassLoader());
        mImageLoader = (Binding<ImageLoader>) linker.requestBinding("com.android.volley.toolbox.ImageLoader", ChatActivity.class, getClass().getClassLoader());
        // The "members/" key requests the superclass's field injector rather than a provider, so
        // BaseFragmentActivity's own fields get filled too.
        supertype = (Binding<BaseFragmentActivity>) linker.requestBinding("members/com.belvomex.hubapp.activity.BaseFragmentActivity", ChatActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // getBindings is left empty because the no-argument constructor needs nothing.
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mImageLoader);
        injectMembersBindings.add(supertype);
    }

    @Override
    public ChatActivity get() {
        ChatActivity result = new ChatActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ChatActivity object) {
        object.mSession = mSession.get();
        object.mImageLoader = mImageLoader.get();
        // ChatActivity's own fields are set first, then the superclass injector fills the
        // inherited fields on the same object.
        supertype.injectMembers(object);
    }
}
