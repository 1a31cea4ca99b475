/*
 * Fetches one user's record with an authenticated GET and reduces it to a single paid flag for the
 * listener. The URL ends with the given user ID. Caching is turned off so the status is not taken
 * from a stored response. Decoding or JSON errors become a ParseError for the error listener.
 */
package com.belvomex.hubapp.user;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.util.ServerUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request the paid status for the current user.
 */
public class IsUserPaidRequest extends Request<Boolean> {
    private final Session mSession;
    private final Response.Listener<Boolean> mListener;

    public IsUserPaidRequest(Session session, final String userId,
            Response.Listener<Boolean> listener, Response.ErrorListener errListener) {
        super(Method.GET, "https://api.sample-service.example/users/" + userId, 
                errListener);

        mSession = session;
        mListener = listener;
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return ServerUtils.getAuthHeaders(mSession);
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(
            NetworkResponse response) {
        Response<Boolean> res;
        try {
            String json = new String(response.data, 
                    HttpHeaderParser.parseCharset(response.headers));

            JSONObject jsonObj = new JSONObject(json);
            // optBoolean and optString return false and an empty string when a key is missing, so
            // a record with neither field counts as not paid.
            boolean paid = jsonObj.optBoolean("paid");
            final String paidByKey = jsonObj.optString("paidByKey");

            // Either signal marks the user paid: {"paid": false, "paidByKey": "k"} gives true,
            // {"paid": true} gives true, and {} gives false.
            res = Response.success(paid || !paidByKey.isEmpty(),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            res = Response.error(new ParseError(e));
        } catch (JSONException e) {
            res = Response.error(new ParseError(e));
        }
        return res;
    }

    @Override
    protected void deliverResponse(Boolean response) {
        mListener.onResponse(response);
    }
}
