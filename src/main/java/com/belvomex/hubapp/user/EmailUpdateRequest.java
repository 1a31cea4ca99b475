/*
 * Posts a new email address through the shared profile update request and, unlike the other
 * profile updates, reports the outcome to caller-supplied listeners.
 */
package com.belvomex.hubapp.user;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belvomex.hubapp.auth.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form submission to set new email address.
 */
public class EmailUpdateRequest extends ProfileUpdateRequest {
    private final String mEmail;
    private final Response.Listener<Void> mListener;
    private final Response.ErrorListener mErrorListener;

    public EmailUpdateRequest(Session session, String email,
            Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        super(session);

        mEmail = email;
        mListener = listener;
        mErrorListener = errorListener;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("email", mEmail);
        return json;
    }

    @Override
    protected void deliverResponse(Void response) {
        // A Void result can only be null, so the listener just learns that the update succeeded.
        mListener.onResponse(response);
    }

    /**
     * Overriding deliverError routes failures to the caller's listener instead of the logging
     * listener passed to the superclass constructor.
     */
    @Override
    public void deliverError(VolleyError error) {
        mErrorListener.onErrorResponse(error);
    }

}
