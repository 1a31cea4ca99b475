/*
 * Checks a user id and password against the server and reports the outcome as a Boolean. Any
 * successful response yields true and the body is ignored. A 401 or 403 becomes false for the same
 * listener, and only other failures reach the error listener.
 */
package com.belvomex.hubapp.auth;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.belvomex.hubapp.util.ServerUtils;

import java.util.Map;

public class VerifyCredentialsRequest extends Request<Boolean> {
    private static final String REQ_VERIFY_USER_URL = "https://api.service.example/users/";

    private final String mUserId;
    private final String mPassword;
    private final Response.Listener<Boolean> mListener;

    public VerifyCredentialsRequest(String userId, String password, Response.Listener<Boolean> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, REQ_VERIFY_USER_URL + userId, errorListener);
        mListener = listener;
        mUserId = userId;
        mPassword = password;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The headers come from the id and password passed in rather than from a Session, so the
        // request authenticates with exactly the credentials being checked.
        return ServerUtils.getAuthHeaders(mUserId, mPassword);
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse networkResponse) {
        return Response.success(Boolean.TRUE, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    @Override
    protected void deliverResponse(Boolean result) {
        mListener.onResponse(result);
    }

    @Override
    public void deliverError(VolleyError volleyError) {
        // networkResponse is null when no HTTP response arrived, as on a timeout, so those
        // failures still go to the error listener.
        if (volleyError.networkResponse != null
                && (volleyError.networkResponse.statusCode == 401
                    || volleyError.networkResponse.statusCode == 403)) {
            this.deliverResponse(Boolean.FALSE);
        } else {
          super.deliverError(volleyError);
        }

    }
}
