/*
 * Sends the user's group order to the server as an authenticated JSON POST of sortedGroupIds, with
 * the IDs in list order. Only failures reach a caller, through the error listener given to the
 * constructor; success is just logged by deliverResponse.
 */
package com.belvomex.hubapp.user;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.util.ServerUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A background request to update a user's group order for side navigation 
 * drawer.
 */
public class GroupOrderUpdateRequest extends Request<Void> {
    private final static String TAG = GroupOrderUpdateRequest.class
            .getSimpleName();
    private final Session mSession;
    private final List<String> mSortedGroupIds;

    public GroupOrderUpdateRequest(Session session, List<String> sortedGroupIds,
            Response.ErrorListener listener) {
        super(Method.POST, "https://api.sample-service.example/preferences", listener);

        mSession = session;
        mSortedGroupIds = sortedGroupIds;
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
            JSONObject json = new JSONObject();
            // new JSONArray(collection) keeps the list's order, so [g2, g1] is sent as
            // ["g2","g1"].
            json.put("sortedGroupIds", new JSONArray(mSortedGroupIds));

            body = ServerUtils.encodeJson(TAG, json);
        } catch (JSONException e) {
            // If the JSON cannot be built, the body is null and the error is logged rather than
            // thrown.
            body = null;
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
        // Nothing is handed back on success, so this log line is the only trace that the update
        // went through.
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "group order updated on server");
        }
    }

}
