/*
 * Builds a profile update whose JSON body sets only timeZone to the given string, with the POST,
 * headers, priority and result logging inherited from ProfileUpdateRequest.
 */
package com.belvomex.hubapp.user;

import com.belvomex.hubapp.auth.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server request to set new time zone.
 */
public class TimeZoneUpdateRequest extends ProfileUpdateRequest {
    private final String mTimeZone;

    public TimeZoneUpdateRequest(Session session, String timeZone) {
        super(session);

        mTimeZone = timeZone;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timeZone", mTimeZone);
        return json;
    }

}
