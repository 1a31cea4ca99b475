// Stand-in for Google Play services' GcmListenerService (push delivery, not served). A push
// reaches the app as an intent to this service with the action RECEIVE, the sender in the extra
// "from" and the message's data in the other extras. Messages are handled one at a time on a
// worker thread, each passed to onMessageReceived(from, data) with "from" taken out of the data;
// the service stops itself when the last one is done.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {

    private static final String TAG = "GcmListenerService";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    deliver(intent);
                } catch (RuntimeException e) {
                    Log.e(TAG, "push message handler failed", e);
                } finally {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf(startId);
                        }
                    });
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void deliver(Intent intent) {
        Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        String messageType = data.getString(EXTRA_MESSAGE_TYPE);
        // Only data messages go to the app; other types (deleted messages, send errors) have no
        // handler here.
        if (messageType != null && !"gcm".equals(messageType)) {
            Log.w(TAG, "ignoring push of type " + messageType);
            return;
        }
        String from = data.getString(EXTRA_FROM);
        data.remove(EXTRA_FROM);
        data.remove(EXTRA_MESSAGE_TYPE);
        onMessageReceived(from, data);
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }
}
