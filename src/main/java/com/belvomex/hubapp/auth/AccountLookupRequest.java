/*
 * Looks up the account for an email address with a GET request, and turns both a hit and a miss
 * into an AccountLookup for the same listener. A successful reply is parsed as JSON for the user
 * id and the invite flag. A 404 is not treated as an error: its headers supply the signup texts,
 * the test variant and the invite flag, and userId stays null, so foundAccount() is false. All
 * other failures go to the error listener. Callers build requests through newRequest, which
 * normalises the email before putting it into the query.
 */
package com.belvomex.hubapp.auth;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountLookupRequest extends Request<AccountLookup> {

    private static final String TAG = "AccountLookupRequest";
    private final Listener<AccountLookup> mListener;
    private final ErrorListener mErrorListener;
    private final String mEmailAddress;

    /**
     * Private, so every request passes through newRequest's normalisation. The error listener is
     * kept here as well because deliverError is overridden and must forward non-404 failures
     * itself.
     */
    private AccountLookupRequest(String url,
                                 String emailAddress,
                                 Listener<AccountLookup> listener,
                                 ErrorListener errorListener) {
        super(Method.GET, url, errorListener);

        mEmailAddress = emailAddress;
        mListener = listener;
        mErrorListener = errorListener;
    }

    @Override
    protected Response<AccountLookup> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decoded with the charset from the response headers. getString and getBoolean throw
            // if "_id" or "hasInvites" is missing, so a partial reply becomes a ParseError rather
            // than a half-filled lookup.
            String structure = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            JSONObject responseJson = new JSONObject(structure);

            AccountLookup accountLookup = new AccountLookup();
            // The email comes from the request, not the reply, so it is the trimmed, lower-cased
            // form.
            accountLookup.emailAddress = mEmailAddress;
            accountLookup.userId = responseJson.getString("_id");
            accountLookup.hasInvites = responseJson.getBoolean("hasInvites");
            return Response.success(accountLookup, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(AccountLookup response) {
        mListener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        // networkResponse is null when no HTTP reply arrived, for example on a timeout. Such
        // failures go to the error listener, as does any status other than 404.
        if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
            Map<String, String> headers = error.networkResponse.headers;

            AccountLookup accountLookup = new AccountLookup();
            accountLookup.emailAddress = mEmailAddress;
            accountLookup.signupTitleText = headers.get("Signuptitle");
            accountLookup.signupButtonText = headers.get("Signupbutton");
            accountLookup.testVariant = headers.get("Testvariant");
            // Any header that is absent leaves its field null. hasInvites is true only for the
            // exact string "true", so "True" or a missing header gives false.
            accountLookup.hasInvites = TextUtils.equals("true", headers.get("Hasinvites"));
            mListener.onResponse(accountLookup);
        } else {
            mErrorListener.onErrorResponse(error);
        }
    }

    public static AccountLookupRequest newRequest(String email,
                                                  Listener<AccountLookup> listener,
                                                  ErrorListener errorListener) {
        email = email.trim().toLowerCase(Locale.US);

        String urlEncodedEmail;
        try {
            urlEncodedEmail = URLEncoder.encode(email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.wtf(TAG, "UTF-8 unsupported. This should never happen.", e);
            // fallback
            urlEncodedEmail = URLEncoder.encode(email);
        }

        String brand = "Hub";

        String api = "https://api.sample-backend.example";
        // The query carries the encoded email and a fixed brand value.
        String url = api + "/users?email=" + urlEncodedEmail + "&brand=" + brand;
        return new AccountLookupRequest(url, email, listener, errorListener);
    }
}
