/*
 * Helpers for Volley requests to the server: HTTP Basic credentials built from the session's user
 * or from a given id and password, UTF-8 JSON bodies, a result for responses whose body is not
 * needed, and an error listener that only logs.
 */
package com.belvomex.hubapp.util;

import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.auth.User;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServerUtils {
    public static final String UTF8 = "utf-8";
    public static final String JSON_TYPE
            = String.format("application/json; charset=%s", UTF8);

    private ServerUtils() {
        super();
    }

    /**
     * With no signed-in user it throws AuthFailureError instead of returning headers without
     * credentials.
     */
    public static Map<String, String> getAuthHeaders(Session session)
            throws AuthFailureError {

        User currentUser = session.getUser();
        if (currentUser == null) {
            throw new AuthFailureError("no current user");
        }

        return getAuthHeaders(currentUser.getId(), currentUser.getPassword());
    }

    public static Map<String, String> getAuthHeaders(String id, String password)
            throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        // Id and password are joined with a colon and Base64-encoded; for id u and password p, u:p
        // becomes Basic dTpw. NO_WRAP keeps line breaks out of the header value.
        String creds = String.format("%s:%s", id, password);
        headers.put("Authorization",
                "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP));
        return headers;
    }

    /**
     * On a failed UTF-8 conversion it logs under the caller's tag and returns null, so callers
     * must handle a null body.
     */
    public static byte[] encodeJson(String debugCategory, JSONObject json) {
        byte[] encoded = null;
        try {
            encoded = json.toString().getBytes(UTF8);
        } catch (UnsupportedEncodingException e) {
            if (Log.isLoggable(debugCategory, Log.ERROR)) {
                Log.e(debugCategory, "couldn't encode json body", e);
            }
        }
        return encoded;
    }

    /**
     * Success with a null result that still carries the cache entry parsed from the response
     * headers, for requests whose body is ignored.
     */
    public static Response<Void> voidResponse(NetworkResponse response) {
        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * The listener only logs, and only when the caller's tag is loggable at ERROR level; nothing
     * is retried or reported further.
     */
    public static Response.ErrorListener errorLogger(final String debugCategory) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (Log.isLoggable(debugCategory, Log.ERROR)) {
                    Log.e(debugCategory, "got error response", volleyError);
                }
            }
        };
    }
}
