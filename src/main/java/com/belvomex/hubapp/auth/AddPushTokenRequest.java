/*
 * Registers a device push token with the backend. It POSTs a JSON body holding the platform and
 * the token, with auth headers taken from the session, and delivers a Void to the listener on
 * success. Header building, JSON encoding and reply handling are all delegated to ServerUtils.
 */
package com.belvomex.hubapp.auth;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.belvomex.hubapp.util.ServerUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPushTokenRequest extends Request<Void> {

    private static final String TAG = "AddPushTokenRequest";
    private final Listener<Void> mListener;
    private final Session mSession;
    private final String mToken;

    public AddPushTokenRequest(Session session,
                               String token,
                               Listener<Void> listener,
                               ErrorListener errorListener) {
        super(Method.POST, "https://api.sample-backend.example/deviceTokens", errorListener);
        mSession = session;
        mToken = token;
        mListener = listener;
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
        // If building the JSON fails, the error is only logged and null is returned, so the
        // request goes out with no body instead of failing here.
        byte[] body = null;

        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("platform", "android");
            requestJson.put("token", mToken);

            body = ServerUtils.encodeJson(TAG, requestJson);
        } catch (JSONException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Couldn't create post body", e);
            }
        }

        return body;
    }

    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        // The reply carries no payload; the Void result is whatever ServerUtils.voidResponse
        // builds from it.
        return ServerUtils.voidResponse(response);
    }

    @Override
    protected void deliverResponse(Void response) {
        mListener.onResponse(response);
    }
}
