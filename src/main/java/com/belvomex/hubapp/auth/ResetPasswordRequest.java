/*
 * Starts a password reset for an email address. It POSTs a JSON body holding the email and a fixed
 * brand value, sends no auth headers, and delivers a Void to the listener on success.
 */
package com.belvomex.hubapp.auth;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.belvomex.hubapp.util.ServerUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordRequest extends Request<Void> {

    private static final String TAG = "ResetPasswordRequest";
    private final Response.Listener<Void> mListener;
    private final String mEmailAddress;

    public ResetPasswordRequest(String emailAddress,
                                Response.Listener<Void> listener,
                                Response.ErrorListener errorListener) {
        super(Method.POST, "https://api.sample-backend.example/password/reset", errorListener);
        // The email is sent exactly as passed in. Unlike AccountLookupRequest.newRequest, it is
        // not trimmed or lower-cased here.
        mEmailAddress = emailAddress;
        mListener = listener;
    }

    @Override
    public String getBodyContentType() {
        return ServerUtils.JSON_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // If building the JSON fails, the error is only logged and null is returned, so the
        // request is sent with no body.
        byte[] body = null;
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("email", mEmailAddress);
            requestJson.put("brand", "Hub");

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
        return ServerUtils.voidResponse(response);
    }

    @Override
    protected void deliverResponse(Void response) {
        mListener.onResponse(response);
    }
}
