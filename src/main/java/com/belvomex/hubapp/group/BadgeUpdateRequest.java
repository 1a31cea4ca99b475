/*
 * Posts a badge change for a group as a Volley request with a JSON body holding groupId and delta,
 * sent with the session's auth headers. It is never cached and runs at low priority. Both outcomes
 * are only logged: failures go to a shared error logger and success to an info line, so callers
 * get no callback.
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

public class BadgeUpdateRequest extends Request<Void> {
    private static final String TAG = "BadgeUpdateRequest";

    /**
     * One static logger serves every instance, because no error listener is taken from the caller.
     */
    private static final Response.ErrorListener mErrorListener = ServerUtils.errorLogger(TAG);

    private final Session mSession;
    private final String mGroupId;
    private final int mDelta;

    public BadgeUpdateRequest(Session session, String groupId, int delta) {
        super(Method.POST, "https://api.service.example/updateBadge", mErrorListener);

        mSession = session;
        mGroupId = groupId;
        mDelta = delta;
        // Each badge delta is a separate change, so a cached response must never stand in for a
        // real POST.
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
        // Stays null if building the JSON fails, and the request then goes out without a body.
        byte[] jsonBody = null;
        try {
            JSONObject body = new JSONObject();
            body.put("groupId", mGroupId);
            body.put("delta", mDelta);
            jsonBody = ServerUtils.encodeJson(TAG, body);
        } catch (JSONException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Couldn't create post body", e);
            }
        }
        return jsonBody;
    }

    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        return ServerUtils.voidResponse(response);
    }

    @Override
    protected void deliverResponse(Void response) {
        // No listener is held, so success is only visible in the log.
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "badge for group " + mGroupId + " updated with delta " + mDelta);
        }
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }
}
