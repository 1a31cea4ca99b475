/*
 * Builds a profile update whose JSON body sets only fullName to the given name, relying on
 * ProfileUpdateRequest for the POST, headers, priority and result logging.
 */
package com.belvomex.hubapp.user;

import com.belvomex.hubapp.auth.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form submission to set new name information.
 */
public class NameUpdateRequest extends ProfileUpdateRequest {
    private final String mName;

    public NameUpdateRequest(Session session, String name) {
        super(session);

        mName = name;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("fullName", mName);
        return json;
    }

}
