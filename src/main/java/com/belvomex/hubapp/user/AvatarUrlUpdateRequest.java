/*
 * Builds a profile update whose JSON body sets only profileImage to the given URL; sending,
 * headers and response handling come from ProfileUpdateRequest.
 */
package com.belvomex.hubapp.user;

import com.belvomex.hubapp.auth.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form submission to set new profile information.
 */
public class AvatarUrlUpdateRequest extends ProfileUpdateRequest {
    private final String mAvatarUrl;

    public AvatarUrlUpdateRequest(Session session, String avatarUrl) {
        super(session);

        mAvatarUrl = avatarUrl;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("profileImage", mAvatarUrl);
        return json;
    }

}
