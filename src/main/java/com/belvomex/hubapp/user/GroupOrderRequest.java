/*
 * Fetches the user's preferences with an authenticated GET and extracts the sortedGroupIds array
 * as an ordered list of group IDs for the listener. parseNetworkResponse decodes the body with the
 * charset from the response headers and copies the array in its original order. Decoding or JSON
 * errors become a ParseError for the error listener, and deliverResponse passes a successful list
 * on.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request the current list of group IDs to show in the side navigation 
 * drawer.
 */
public class GroupOrderRequest extends Request<List<String>> {
    private final Session mSession;
    private final Response.Listener<List<String>> mListener;

    public GroupOrderRequest(Session session,
            Response.Listener<List<String>> listener, Response.ErrorListener errListener) {
        super(Method.GET, "https://api.sample-service.example/preferences", errListener);

        // Unlike the badge and paid-status requests, caching is left at Volley's default here.
        mSession = session;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return ServerUtils.getAuthHeaders(mSession);
    }

    @Override
    protected Response<List<String>> parseNetworkResponse(
            NetworkResponse response) {
        Response<List<String>> res;
        try {
            String json = new String(response.data, 
                    HttpHeaderParser.parseCharset(response.headers));

            JSONObject jsonObj = new JSONObject(json);
            List<String> ids;
            // A response without sortedGroupIds is not an error: {} gives an empty list, while
            // {"sortedGroupIds": ["a", "b"]} gives [a, b].
            if (jsonObj.has("sortedGroupIds")) {
                JSONArray idArray = jsonObj.getJSONArray("sortedGroupIds");
                // The list is sized to the array length up front because every element is added.
                ids = new ArrayList<String>(idArray.length());
                for (int i = 0; i < idArray.length(); ++i) {
                    ids.add((String) idArray.get(i));
                }
            } else {
                ids = Collections.emptyList();
            }

            res = Response.success(ids, 
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException|JSONException e) {
            res = Response.error(new ParseError(e));
        }
        return res;
    }

    @Override
    protected void deliverResponse(List<String> response) {
        mListener.onResponse(response);
    }
}
