/*
 * Hosts one sync adapter shared by the whole process and hands out that adapter's binder to
 * clients that bind. The service builds the adapter on first creation from its injected database
 * manager, preferences and logger.
 */
package com.belvomex.hubapp.app.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.couchbase.lite.Manager;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.app.sync.DocumentSyncAdapter;
import com.belvomex.hubapp.log.RemoteLogger;

import javax.inject.Inject;

/**
 * Service used for document syncing.
 */
public class DocumentSyncService extends Service {
    private static final String TAG = DocumentSyncService.class.getSimpleName();
    /**
     * Static, so later service instances reuse the adapter built by the first; access is guarded
     * by sSyncAdapterLock.
     */
    private static DocumentSyncAdapter sSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    @Inject
    Manager mDatabaseManager;
    @Inject
    SharedPreferences mPrefs;
    @Inject
    RemoteLogger mLogger;

    @Override
    public void onCreate() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onCreate() called");
        }
        ((HubApplication) getApplication()).inject(this);
        // Injection above must run first, because the adapter takes the injected fields. The lock
        // stops two concurrent creations from each building an adapter.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new DocumentSyncAdapter(
                        getApplicationContext(), mDatabaseManager, mPrefs, mLogger);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate having set the adapter, which Android runs before onBind.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
