package com.belvomex.hubapp.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.belvomex.hubapp.BuildConfig;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.adapter.NewInvitationAdapter;
import com.belvomex.hubapp.auth.AccountLookup;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.dataaccess.dao.User;
import com.belvomex.hubapp.fragment.AddGroupFragment;
import com.belvomex.hubapp.fragment.AddMembersFragment;
import com.belvomex.hubapp.fragment.CreateAccountFragment;
import com.belvomex.hubapp.fragment.GetStartedFragment;
import com.belvomex.hubapp.fragment.InvitationsFragment;
import com.belvomex.hubapp.fragment.LoginFragment;
import com.belvomex.hubapp.helper.LoginHelper;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Sign in and sign up, one fragment at a time in R.id.active_fragment. Sign in: LoginFragment,
 * then GetStartedFragment while the user's hubs arrive. Sign up: LoginFragment (unknown email),
 * CreateAccountFragment, then InvitationsFragment when invitations are waiting or AddGroupFragment
 * and AddMembersFragment for a first hub, then GetStartedFragment. Until the end the new user's id
 * and password travel as fragment arguments; the flow ends by adding the account, loading it into
 * the session and opening MainActivity.
 */
public class AuthenticationActivity extends BaseFragmentActivity implements LoginFragment.Listener,
        LoginHelper.StatusCallback, CreateAccountFragment.Listener, AddMembersFragment.Listener,
        GetStartedFragment.Listener {
    private static final String TAG = "AuthenticationActivity";

    private static final String STATE_USER_ID = "userId";
    private static final String STATE_PASSWORD = "password";
    private static final String STATE_NAME = "name";
    private static final String STATE_EMAIL = "email";

    @Inject Session mSession;
    private HubApplication mApp;
    private NewInvitationAdapter mInvitationAdapter;

    // the user signing in or up; the account is added only when the flow ends
    private String mUserId;
    private String mPassword;
    private String mName;
    private String mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (HubApplication) getApplication();
        setContentView(R.layout.activity_authentication);

        if (savedInstanceState == null) {
            // hubs left from an unfinished earlier attempt don't belong to this user
            mApp.setGroupIds(Collections.<String>emptySet());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.active_fragment, new LoginFragment())
                    .commit();
        } else {
            mUserId = savedInstanceState.getString(STATE_USER_ID);
            mPassword = savedInstanceState.getString(STATE_PASSWORD);
            mName = savedInstanceState.getString(STATE_NAME);
            mEmail = savedInstanceState.getString(STATE_EMAIL);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_USER_ID, mUserId);
        outState.putString(STATE_PASSWORD, mPassword);
        outState.putString(STATE_NAME, mName);
        outState.putString(STATE_EMAIL, mEmail);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // AddMembersFragment gets its drafts from the host, also when it is restored
        if (fragment instanceof AddMembersFragment) {
            if (mInvitationAdapter == null) {
                mInvitationAdapter = new NewInvitationAdapter(this);
            }
            ((AddMembersFragment) fragment).setAdapter(mInvitationAdapter);
        }
    }

    /**
     * An email without an account: sign up, with the texts the lookup brought.
     */
    @Override
    public void onNewUser(AccountLookup accountLookup) {
        Bundle args = new Bundle();
        args.putString(CreateAccountFragment.ARG_EMAIL, accountLookup.emailAddress);
        args.putString(CreateAccountFragment.ARG_TITLE, accountLookup.signupTitleText);
        args.putString(CreateAccountFragment.ARG_BUTTON, accountLookup.signupButtonText);
        args.putBoolean(CreateAccountFragment.ARG_HAS_INVITES, accountLookup.hasInvites);
        args.putString(CreateAccountFragment.ARG_TEST_VARIANT, accountLookup.testVariant);
        CreateAccountFragment fragment = new CreateAccountFragment();
        fragment.setArguments(args);

        getSupportActionBar().show();
        // Back returns to the email
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.active_fragment, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onUserCreated(User user, String password) {
        mUserId = user.getId();
        mPassword = password;
        mName = user.getName();
        mEmail = user.getEmail();

        // CreateAccountFragment has refreshed the invitations with the new credentials
        if (!mSession.getInvitations().isEmpty()) {
            Bundle args = credentialArgs();
            args.putBoolean(InvitationsFragment.ARG_IN_SIGNUP_FLOW, true);
            showStep(new InvitationsFragment(), args);
        } else {
            showAddGroup();
        }
    }

    @Override
    public void onLoginStateChange(LoginHelper.LoginState state, User user, String message, Exception ex) {
        switch (state) {
            case LOGIN_SUCCESS:
            case LOGIN_CREATE:
                // an existing account: its hubs come with the user document
                mUserId = user.getId();
                mPassword = message;
                mName = user.getName();
                mEmail = user.getEmail();
                List<String> groupIds = user.getGroupIds();
                mApp.setGroupIds(groupIds != null ? groupIds : Collections.<String>emptyList());
                if (mApp.getGroupIds().isEmpty()) {
                    // MainActivity sends a user without hubs on to NoHubsActivity
                    finishSignIn();
                } else {
                    showGetStarted();
                }
                break;
            case INVITE_ACCEPTED:
                if (mApp.getGroupIds().isEmpty()) {
                    showAddGroup();
                } else {
                    showGetStarted();
                }
                break;
            case GROUP_CREATED:
                // AddGroupFragment has made the new hub current, with its group document pulled
                Group group = mApp.getCurrentGroupObservable().get();
                Bundle args = credentialArgs();
                args.putString("com.belvomex.hub.GROUP_ID", mApp.getCurrentGroupId());
                args.putString(AddMembersFragment.ARG_GROUP_NAME, group != null ? group.getName() : null);
                args.putBoolean(AddMembersFragment.ARG_SIGNUP_FLOW, true);
                args.putString("name", mName);
                args.putString("email", mEmail);
                showStep(new AddMembersFragment(), args);
                break;
            default:
                Log.w(TAG, "sign-in state " + state + ": " + (ex != null ? ex.getMessage() : ""));
                break;
        }
    }

    @Override
    public void onInvitationsSent() {
        showGetStarted();
    }

    @Override
    public void onGetStartedComplete() {
        finishSignIn();
    }

    private void showAddGroup() {
        Bundle args = credentialArgs();
        args.putBoolean(AddGroupFragment.ARG_IN_SIGNUP_FLOW, true);
        showStep(new AddGroupFragment(), args);
    }

    private void showGetStarted() {
        // GetStartedFragment seeds the databases of every hub set on the application
        showStep(new GetStartedFragment(), credentialArgs());
    }

    private Bundle credentialArgs() {
        Bundle args = new Bundle();
        args.putString("username", mUserId);
        args.putString("password", mPassword);
        return args;
    }

    /**
     * The steps after the account exists on the server can't be gone back on, so the back stack
     * is cleared first.
     */
    private void showStep(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        getSupportActionBar().show();
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction()
                .replace(R.id.active_fragment, fragment)
                .commit();
    }

    /**
     * Adds the account (name = user id) the app reads with getCurrentUserAccount, loads it into
     * the session with the hubs set on the application and opens the app.
     */
    private void finishSignIn() {
        AccountManager accountManager = AccountManager.get(this);
        Account account = new Account(mUserId, BuildConfig.ACCOUNT_TYPE);
        if (!accountManager.addAccountExplicitly(account, mPassword, null)) {
            // the account was there already (an earlier sign-in): keep it, with this password
            accountManager.setPassword(account, mPassword);
        }
        // loadAccount opens the hubs and takes the current one (getCurrentGroupId keeps it among
        // the group ids)
        mSession.loadAccount();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
