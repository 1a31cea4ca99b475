/*
 * Sends a Volley POST asking the server to resend an invitation. The request carries auth headers
 * built from the session and a JSON body naming the invite id, and it runs at high priority. The
 * response is parsed as a void result and handed to the success listener, while errors go to the
 * error listener given to the Volley base class.
 */
package com.belvomex.hubapp.group;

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

public class ResendInviteRequest extends Request<Void> {

    private static final String TAG = ResendInviteRequest.class.getSimpleName();

    private final Session mSession;
    private final String mInviteId;
    /**
     * It is called with a null Void value once the request succeeds.
     */
    private final Response.Listener<Void> mListener;

    public ResendInviteRequest(Session session,
                               String inviteId,
                               Response.Listener<Void> listener,
                               Response.ErrorListener errorListener) {
        super(Method.POST, "https://api.tasks.example/invitations/userResend", errorListener);
        mSession = session;
        mInviteId = inviteId;
        mListener = listener;
    }

    @Override
    public Priority getPriority() {
        // HIGH priority lets Volley's queue take this request ahead of requests at normal
        // priority.
        return Request.Priority.HIGH;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The headers are built from the session on each call, so they reflect the session's state
        // when Volley sends the request.
        return ServerUtils.getAuthHeaders(mSession);
    }

    @Override
    public String getBodyContentType() {
        return ServerUtils.JSON_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // For invite id "abc" this builds {"inviteId":"abc"}. If building the JSON throws, the
        // error is logged and the method returns null.
        byte[] body = null;
        try {
            JSONObject json = new JSONObject();
            json.put("inviteId", mInviteId);
            body = ServerUtils.encodeJson(TAG, json);
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't create resend invite post body", e);
        }
        return body;
    }

    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        // The response is turned into a Void result by ServerUtils.
        return ServerUtils.voidResponse(response);
    }

    @Override
    protected void deliverResponse(Void response) {
        // Volley calls this only after parseNetworkResponse has returned a success, and the value
        // passed on is always null.
        mListener.onResponse(response);
    }
}
