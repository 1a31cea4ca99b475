/*
 * Fetches the user's badge counts with an authenticated GET and hands them to the listener as a
 * map from key to count. Volley calls getHeaders when sending, then parseNetworkResponse to turn
 * the JSON body into the map, then deliverResponse to pass a successful result on. A body that
 * cannot be decoded or parsed becomes a ParseError, which goes to the error listener instead.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request unread badge counts for the current user.
 */
public class BadgeRequest extends Request<Map<String, Integer>> {
    private final Session mSession;
    private final Response.Listener<Map<String, Integer>> mListener;

    public BadgeRequest(Session session,
            Response.Listener<Map<String, Integer>> listener, Response.ErrorListener errListener) {
        super(Method.GET, "https://api.sample-service.example/badges", errListener);

        mSession = session;
        mListener = listener;
        // Caching is turned off so a count is never served from a stored response.
        setShouldCache(false);
    }

    @Override
    public Priority getPriority() {
        // LOW priority lets other queued requests run first.
        return Request.Priority.LOW;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return ServerUtils.getAuthHeaders(mSession);
    }

    @Override
    protected Response<Map<String, Integer>> parseNetworkResponse(
            NetworkResponse response) {
        Response<Map<String, Integer>> res;
        try {
            Map<String, Integer> counts = new HashMap<String, Integer>();
            String json = new String(response.data, 
                    HttpHeaderParser.parseCharset(response.headers));

            JSONObject jsonObj = new JSONObject(json);
            Iterator<String> i = jsonObj.keys();
            while (i.hasNext()) {
                String key = i.next();
                Object val = jsonObj.get(key);
                // Only numeric values are kept, and intValue truncates: {"inbox": 3, "note": "x",
                // "feed": 2.7} yields {inbox=3, feed=2}.
                if (val instanceof Number) {
                    counts.put(key, ((Number) val).intValue());
                }
            }

            res = Response.success(counts, 
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            res = Response.error(new ParseError(e));
        } catch (JSONException e) {
            res = Response.error(new ParseError(e));
        }
        return res;
    }

    @Override
    protected void deliverResponse(Map<String, Integer> response) {
        mListener.onResponse(response);
    }
}
