/*
 * Models an invitation to join a group, built either from server JSON or from a local database
 * document. The two factories fill different fields. fromJson sets the id, group name, inviter
 * name, status and ignored flag. fromDocument sets the id, status, deleted flag, and the email and
 * phone lists. A field that the chosen factory does not set keeps its default: null, false or an
 * empty list.
 */
package com.belvomex.hubapp.auth;

import com.couchbase.lite.Document;
import com.belvomex.hubapp.util.DocUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Invitation {
    static public String STATUS_INVITED = "INVITED";

    private String mId;
    private List<String> mEmailAddresses;
    private List<String> mPhoneNumbers;
    private String mGroupName;
    private String mInviterName;
    private String mStatus;
    private boolean mIgnored;
    private boolean mIsDeleted;

    /**
     * The lists start empty, so the list getters never return null, even for invitations built by
     * fromJson.
     */
    public Invitation() {
        mEmailAddresses = new ArrayList<String>();
        mPhoneNumbers = new ArrayList<String>();
    }

    public static Invitation fromJson(JSONObject jsonObject) throws JSONException {
        Invitation invite = new Invitation();
        // A missing required key throws JSONException. Only "ignored" is optional, and it defaults
        // to false.
        invite.mId = jsonObject.getString("_id");
        invite.mGroupName = jsonObject.getString("groupName");
        invite.mInviterName = jsonObject.getString("inviterName");
        invite.mStatus = jsonObject.getString("status");
        invite.mIgnored = jsonObject.optBoolean("ignored", false);
        return invite;
    }

    public static Invitation fromDocument(Document document) {
        Invitation invite = new Invitation();
        invite.mId = document.getId();
        invite.mStatus = DocUtils.getString(document.getProperties(), "status");
        invite.mIsDeleted = DocUtils.getBoolean(document.getProperties(), "isDeleted", false);

        // If the list is absent, it stays empty. Entries that are not strings are skipped, so a
        // list such as ["a@x", 5] keeps only "a@x".
        List<?> emailAddressObjs = DocUtils.getList(document.getProperties(),
                "emailAddresses");
        if (emailAddressObjs != null) {
            for (Object obj : emailAddressObjs) {
                if (obj instanceof String) {
                    invite.mEmailAddresses.add((String) obj);
                }
            }
        }

        List<?> phoneNumbersObjedcs = DocUtils.getList(document.getProperties(), "phoneNumbers");
        if (phoneNumbersObjedcs != null) {
            for (Object obj : phoneNumbersObjedcs) {
                if (obj instanceof String) {
                    invite.mPhoneNumbers.add((String) obj);
                }
            }
        }

        return invite;
    }

    public String getId() {
        return mId;
    }

    public List<String> getEmailAddresses() {
        // Returns a read-only view: callers cannot change it, but it reflects this invitation's
        // list.
        return Collections.unmodifiableList(mEmailAddresses);
    }

    public List<String> getPhoneNumbers() {
        return Collections.unmodifiableList(mPhoneNumbers);
    }

    public String getGroupName() {
        return mGroupName;
    }

    public String getInviterName() {
        return mInviterName;
    }

    public String getStatus() {
        return mStatus;
    }

    public boolean getIgnored() {
        return mIgnored;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }
}
