/*
 * IntentService that gets a GCM instance ID token for the app's sender ID and sends it to the
 * backend as an AddPushTokenRequest on the shared Volley queue. The outcome is stored in the
 * "sentGcmToken" preference. The three fields are injected in onCreate, which runs before
 * onHandleIntent handles any intent on the worker thread. A failure to get the token sets the flag
 * to false at once. The server's reply sets it to true or false later, from a Volley callback.
 */
package com.belvomex.hubapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.AddPushTokenRequest;
import com.belvomex.hubapp.auth.Session;

import javax.inject.Inject;

public class GcmRegistrationService extends IntentService {

    private static final String TAG = "GcmRegistrationService";

    @Inject
    SharedPreferences mPrefs;

    @Inject
    RequestQueue mRequestQueue;

    @Inject
    Session mSession;

    public GcmRegistrationService() {
        super(GcmRegistrationService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        // Injection has to follow super.onCreate and come before any intent is handled, because
        // onHandleIntent and the request callbacks read mPrefs, mRequestQueue and mSession.
        super.onCreate();
        ((HubApplication) getApplication()).inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            // getToken blocks on network I/O, which is acceptable here because onHandleIntent runs
            // on the IntentService's worker thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            sendRegistrationToServer(token);
        } catch (Exception e) {
            Log.e("GcmRegistrationService", "Failed to update token", e);
            // Any exception, including one thrown while queuing the request, leaves the flag
            // false, so a later check can see that the token was never delivered.
            mPrefs.edit().putBoolean("sentGcmToken", false).apply();
        }
    }

    private void sendRegistrationToServer(final String token) {
        // The request is only queued, so onHandleIntent returns before the server answers, and the
        // flag is written later by one of the two listeners.
        mRequestQueue.add(new AddPushTokenRequest(mSession, token, new Response.Listener<Void>() {

            @Override
            public void onResponse(Void response) {
                mPrefs.edit().putBoolean("sentGcmToken", true).apply();
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mPrefs.edit().putBoolean("sentGcmToken", false).apply();
            }

        }));
    }

}
