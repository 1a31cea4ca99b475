/*
 * Android service that hands the system the binder of a file-upload sync adapter. onCreate first
 * injects Session and RemoteLogger through the application object, then builds a
 * FileUploadSyncAdapter with them under a class-wide lock. onBind returns that adapter's binder.
 */
package com.belvomex.hubapp.app.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.app.sync.FileUploadSyncAdapter;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.log.RemoteLogger;

import javax.inject.Inject;

public class FileUploadSyncService extends Service {
    private static final String TAG = FileUploadSyncService.class.getSimpleName();

    /**
     * Read once when the class loads, so changing the log level later has no effect while the
     * process lives.
     */
    private static final boolean LOG_INFO = Log.isLoggable(TAG, Log.INFO);

    /**
     * Shared by every instance of the service: only the first onCreate builds it and later ones
     * reuse it.
     */
    private static FileUploadSyncAdapter sSyncAdapter = null;
    private static final Object SYNC_ADAPTER_LOCK = new Object();

    @Inject
    Session mSession;
    @Inject
    RemoteLogger mLogger;

    @Override
    public void onCreate() {
        super.onCreate();
        if (LOG_INFO) Log.i(TAG, "service created");
        ((HubApplication) getApplication()).inject(this);
        // Check and assignment happen under one lock, so two services created at once cannot both
        // build an adapter.
        synchronized (SYNC_ADAPTER_LOCK) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new FileUploadSyncAdapter(getApplicationContext(), mSession, mLogger);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (LOG_INFO) Log.i(TAG, "service destroyed");
    }
}
