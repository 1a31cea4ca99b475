package com.belvomex.hubapp.log;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts RemoteLogSyncAdapter, so the sync framework can run it for the log authority
 * (R.string.log_provider_authority) that RemoteLogger requests syncs on.
 */
public class RemoteLogSyncService extends Service {
	/**
	 * One adapter per process, shared by every binding of the framework.
	 */
	private static RemoteLogSyncAdapter sSyncAdapter = null;
	private static final Object sSyncAdapterLock = new Object();

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new RemoteLogSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
