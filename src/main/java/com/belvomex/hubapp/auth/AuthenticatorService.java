/*
 * Connects the platform's account manager to an authenticator whose only real operation is adding
 * an account. addAccount creates no account itself; it returns an intent for
 * AuthenticationActivity that carries the caller's response object, so the activity can answer the
 * original request. The authenticator is built once in onCreate, and each onBind returns its
 * binder. Credential confirmation, token and update requests return null, property editing throws,
 * and feature checks always answer false.
 */
package com.belvomex.hubapp.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.belvomex.hubapp.activity.AuthenticationActivity;

/**
 * The authenticator of the app's account type (BuildConfig.ACCOUNT_TYPE), which the platform needs
 * before accounts of that type can be added and synced. The account is named by the user id and
 * holds the password; AuthenticationActivity signs in and adds it, also when an account is added
 * from the system settings.
 */
public class AuthenticatorService extends Service {
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once here rather than on each bind, so every client bound to the service talks
        // to the same authenticator instance.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {
        private final Context mContext;

        Authenticator(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options) {
            // The returned bundle holds only KEY_INTENT, which the account manager starts; passing
            // the response in the intent lets the activity complete or fail the original
            // addAccount request.
            Intent intent = new Intent(mContext, AuthenticationActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Editing account properties is not offered, so this call fails with an exception
            // instead of returning a bundle.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features) {
            // Every feature query gets false, whatever features are asked for.
            Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
