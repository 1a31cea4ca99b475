package com.belvomex.hubapp;

import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.chat.ChatManager;
import com.belvomex.hubapp.chat.XmppChatManager;
import com.belvomex.hubapp.payment.ByGroupUpgradePolicy;
import com.belvomex.hubapp.payment.UpgradePolicy;

import dagger.Provides;

import javax.inject.Singleton;

/**
 * Dagger module for the bindings that differ between brands: the "Hub" brand chats over XMPP and
 * pays by group. It injects nothing itself (HubModule lists every entry point), and it is
 * incomplete because Session, RequestQueue and SharedPreferences come from HubModule. Its
 * bindings are listed in VariantModule$$ModuleAdapter, and the two must change together.
 */
@dagger.Module(complete = false, library = true)
public class VariantModule {

    private final HubApplication mApplication;

    public VariantModule(HubApplication application) {
        mApplication = application;
    }

    // One chat connection for the whole app: AppService starts and stops this same instance.
    @Provides @Singleton ChatManager provideChatManager(Session session) {
        return new XmppChatManager(mApplication, session);
    }

    // A singleton, so the tracker and every screen see the same policy.
    @Provides @Singleton UpgradePolicy provideUpgradePolicy(Session session,
            RequestQueue requestQueue, SharedPreferences preferences)
    {
        return new ByGroupUpgradePolicy(session, requestQueue, preferences);
    }
}
