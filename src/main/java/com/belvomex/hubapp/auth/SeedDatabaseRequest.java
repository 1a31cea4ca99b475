/*
 * Fetches a seed JSON object with an uncached GET, authenticated by user id and password. The
 * parsed object goes to the listener as is, with no further mapping.
 */
package com.belvomex.hubapp.auth;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.belvomex.hubapp.util.ServerUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SeedDatabaseRequest extends Request<JSONObject> {

    private Response.Listener<JSONObject> mListener;
    private String mUserId;
    private String mPassword;

    public SeedDatabaseRequest(String userId, String password,
                               Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        super(Method.GET, "https://api.sample-backend.example/clientSeed", errorListener);
        mUserId = userId;
        mPassword = password;
        mListener = listener;
        // Caching is off, so each request returns fresh data.
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Authentication always uses the raw id and password; this request has no Session form.
        return ServerUtils.getAuthHeaders(mUserId, mPassword);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decoded with the charset from the response headers. The top level must be a JSON
            // object, so an array or malformed reply becomes a ParseError.
            String structure = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            JSONObject jsonObject = new JSONObject(structure);
            return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }
}
