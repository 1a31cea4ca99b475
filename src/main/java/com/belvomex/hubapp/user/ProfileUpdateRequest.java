/*
 * Base for profile changes: each subclass supplies only getJsonBody, and this class POSTs that
 * JSON to the current user's record with auth headers at HIGH priority. getBody serializes the
 * subclass's object when Volley sends the request. Success is only logged, and failures go to one
 * shared logging error listener unless a subclass overrides deliverError.
 */
package com.belvomex.hubapp.user;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.util.ServerUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A background request to update the current user's profile.
 */
public abstract class ProfileUpdateRequest extends Request<Void> {
    private static final String TAG = ProfileUpdateRequest.class
            .getSimpleName();
    /**
     * Static, so one logging listener serves every instance; it has to be, because the super call
     * cannot use instance fields.
     */
    private static final Response.ErrorListener mErrorListener = 
            ServerUtils.errorLogger(TAG);
    private final Session mSession;

    public ProfileUpdateRequest(Session session) {
        // The URL is fixed at construction from the session's user ID, so the session must already
        // hold a user.
        super(Method.POST, "https://api.sample-service.example/users/" 
                + session.getUser().getId(), mErrorListener);

        mSession = session;
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return ServerUtils.getAuthHeaders(mSession);
    }

    @Override
    public String getBodyContentType() {
        return ServerUtils.JSON_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        byte[] body;
        try {
            body = ServerUtils.encodeJson(TAG, getJsonBody());
        } catch (JSONException e) {
            // A JSONException from the subclass leaves the body null and is logged, not thrown.
            body = null;
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Couldn't create post body", e);
            }
        }

        return body;
    }

    protected abstract JSONObject getJsonBody() throws JSONException;

    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        return ServerUtils.voidResponse(response);
    }

    @Override
    protected void deliverResponse(Void response) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "profile successfully updated");
        }
    }

    @Override
    public Priority getPriority() {
        return Request.Priority.HIGH;
    }

}
