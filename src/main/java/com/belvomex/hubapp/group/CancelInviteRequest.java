/*
 * Deletes one invitation on the server through a Volley DELETE with session auth headers, at high
 * priority. An empty success is passed to the caller's listener, and errors go to the caller's
 * error listener.
 */
package com.belvomex.hubapp.group;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.util.ServerUtils;

import java.util.Map;

public class CancelInviteRequest extends Request<Void> {
    private final Session mSession;
    private final Response.Listener<Void> mListener;

    public CancelInviteRequest(Session session, String inviteId, Response.Listener<Void> listener, Response.ErrorListener error) {
        // inviteId is appended to the path as is, so it must already be safe to use in a URL.
        super(Method.DELETE, "https://api.service.example/invitations/" + inviteId, error);
        mSession = session;
        mListener = listener;
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return ServerUtils.getAuthHeaders(mSession);
    }

    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        return ServerUtils.voidResponse(response);
    }

    @Override
    protected void deliverResponse(Void response) {
        // The listener must be non-null, as it is called without a check.
        mListener.onResponse(response);
    }
}
