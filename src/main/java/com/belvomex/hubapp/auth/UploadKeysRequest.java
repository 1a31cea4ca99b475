/*
 * Fetches temporary upload credentials for the signed-in session and hands them to a listener as
 * an S3UploadKeys object. Volley sends the GET with the session's auth headers, parses the JSON
 * body into the three credential fields on its worker thread, and then delivers the result to the
 * listener.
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

public class UploadKeysRequest extends Request<S3UploadKeys> {

    private static final String REQ_UPLOADKEYS_URL = "https://api.service.example/uploadKeys";
    private final Session mSession;
    private final Response.Listener<S3UploadKeys> mListener;

    public UploadKeysRequest(Session session, Response.Listener<S3UploadKeys> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, REQ_UPLOADKEYS_URL, errorListener);
        this.mSession = session;
        this.mListener = listener;
        // don't want to cache!
        setShouldCache(false);
    }
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The headers are built from the Session when Volley sends the request, so the call
        // authenticates as the user that Session holds.
        return ServerUtils.getAuthHeaders(mSession);
    }

    @Override
    protected Response<S3UploadKeys> parseNetworkResponse(NetworkResponse response) {
        Response<S3UploadKeys> result;
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            JSONObject resultObj = new JSONObject(jsonString);
            S3UploadKeys resultKeys = new S3UploadKeys();
            // Each getString throws JSONException if its key is absent. A body that lacks
            // AccessKeyId, SecretAccessKey or SessionToken therefore becomes a ParseError for the
            // error listener, not a partly filled result.
            resultKeys.awsAccessKey = resultObj.getString("AccessKeyId");
            resultKeys.awsSecretKey = resultObj.getString("SecretAccessKey");
            resultKeys.sessionToken = resultObj.getString("SessionToken");
            result = Response.success(resultKeys, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    @Override
    protected void deliverResponse(S3UploadKeys response) {
        // Volley calls this on its delivery thread, which is the main thread by default, and only
        // after a successful parse.
        mListener.onResponse(response);
    }

}
