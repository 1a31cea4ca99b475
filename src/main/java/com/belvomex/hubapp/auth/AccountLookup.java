/*
 * Holds the outcome of looking up an account by email address; the account counts as found only
 * when userId is non-empty.
 */
package com.belvomex.hubapp.auth;

import android.text.TextUtils;

public class AccountLookup {

    public String emailAddress;
    public String userId;
    public boolean hasInvites;
    public String signupTitleText;
    public String signupButtonText;
    public String testVariant;

    public boolean foundAccount() {
        return !TextUtils.isEmpty(userId);
    }
}
