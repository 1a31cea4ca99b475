package com.belvomex.hubapp.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.app.Service;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Process;

import com.belvomex.hubapp.BuildConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Android's sync manager, which Robolectric doesn't run: the syncs the app requested, and one sync
 * run the way the platform runs it, on the sync adapter the manifest registers for the authority
 * and the app's account type.
 */
public final class Syncs {
    private static final String NS = "http://schemas.android.com/apk/res/android";

    private Syncs() {
    }

    /** How many syncs of this authority the app has requested for the account. */
    public static int requested(Account account, String authority) {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
        return status == null ? 0 : status.syncRequests;
    }

    /** The extras of the last sync of this authority the app requested for the account. */
    public static Bundle requestedExtras(Account account, String authority) {
        return ShadowContentResolver.getStatus(account, authority).syncExtras;
    }

    /** Binds the registered sync adapter and runs one sync to its end. */
    public static SyncResult run(App app, String authority, Account account, Bundle extras) throws Exception {
        Intent action = new Intent("android.content.SyncAdapter").setPackage(BuildConfig.APPLICATION_ID);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service(authority).onBind(action));
        final AtomicReference<SyncResult> result = new AtomicReference<SyncResult>();
        ISyncContext context = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result.set(syncResult);
            }
        };
        // adapters take syncs only from the system's sync manager
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            adapter.startSync(context, authority, account, extras);
        } finally {
            ShadowBinder.reset();
        }
        return app.waitFor("the sync of " + authority, result::get);
    }

    /** The service the manifest registers as sync adapter for the authority, created. */
    private static Service service(String authority) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent action = new Intent("android.content.SyncAdapter").setPackage(BuildConfig.APPLICATION_ID);
        String found = null;
        for (ResolveInfo info : pm.queryIntentServices(action, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, "android.content.SyncAdapter");
            assertNotNull(info.serviceInfo.name + " has no sync-adapter xml", xml);
            while (xml.next() != XmlResourceParser.START_TAG) {
            }
            assertEquals(BuildConfig.ACCOUNT_TYPE, xml.getAttributeValue(NS, "accountType"));
            int authorityRes = xml.getAttributeResourceValue(NS, "contentAuthority", 0);
            String registered = authorityRes != 0
                    ? RuntimeEnvironment.getApplication().getString(authorityRes)
                    : xml.getAttributeValue(NS, "contentAuthority");
            if (authority.equals(registered)) {
                found = info.serviceInfo.name;
            }
        }
        assertNotNull("no sync adapter registered for " + authority, found);
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(found);
        return Robolectric.buildService(cls).create().get();
    }
}
