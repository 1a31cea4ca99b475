/*
 * Runs a two-step email-then-password sign-in screen. The first submit checks the email and starts
 * an account lookup through Session on an AccountLookupAsyncTask. A found account reveals the
 * password field and stores mUserId; an unknown email goes to the host's Listener. The second
 * submit sends an authenticated HTTP GET for that user, parses the User, waits for the invitation
 * refresh and reports the result to the host through LoginHelper.StatusCallback. A separate
 * forgot-password mode swaps in a reset button that calls HubServer. handleSignupLogin picks the
 * step by whether the password field is visible, so the lookup must succeed before the password
 * step can run.
 */
package com.belvomex.hubapp.fragment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.AccountLookup;
import com.belvomex.hubapp.auth.Invitation;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.dao.User;
import com.belvomex.hubapp.helper.LoginHelper;
import com.belvomex.hubapp.tracking.EventTracker;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.inject.Inject;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class LoginFragment extends BaseFragment {
    private static final String TAG = "LoginFragment";

    private HubServer mHubServer;
    private EditText mUsernameEdit;
    private EditText mPasswordEdit;
    private TextView mForgotPasswordButton;
    private Button mResetPasswordButton;
    private Button mSignupButton;
    /**
     * Holds the email lowercased and trimmed, as last read by handleSignupLogin.
     */
    private String mEmail;
    /**
     * Set only by a successful account lookup; the password step builds its URL and credentials
     * from it, not from the typed email.
     */
    private String mUserId;
    private AccountManager mAccountManager;
    /**
     * Chooses the tracking event and LoginState in finishLogin, and blocks the Done key on the
     * email field when true.
     */
    private boolean mCreateNewAccount = false;
    private ProgressDialog mProgressDialog;
    /**
     * mCallback and mListener are set only when the host activity implements those interfaces, so
     * either can stay null; every use checks for null.
     */
    private LoginHelper.StatusCallback mCallback;
    private Listener mListener;
    private HubApplication mApp;

    @Inject Session mSession;
    @Inject EventTracker mTracker;

    @Override
    public void onAttach(Activity activity) {
        // Injection runs here, before onCreate and onCreateView, so mSession and mTracker are
        // filled before any view handler can fire.
        super.onAttach(activity);
        ((HubApplication)activity.getApplication()).inject(this);

        if (activity instanceof LoginHelper.StatusCallback)
            mCallback = (LoginHelper.StatusCallback) activity;

        if (activity instanceof Listener)
            mListener = (Listener) activity;

        // Only Sherlock hosts get their action bar hidden; other activities are left as they are.
        if (activity instanceof SherlockFragmentActivity)
            ((SherlockFragmentActivity)activity).getSupportActionBar().hide();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (HubApplication) getActivity().getApplication();
        mAccountManager = AccountManager.get(getActivity().getApplicationContext());
        // Used only by the reset-password button in this class.
        mHubServer = new HubServer(getActivity(), mAccountManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_login, container, false);

        mUsernameEdit = (EditText) v.findViewById(R.id.email_address);
        mUsernameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean returnValue = false;

                // Only the Done action starts a step, and only while not creating an account;
                // returning false otherwise lets the IME handle the key as usual.
                if (id == EditorInfo.IME_ACTION_DONE && !mCreateNewAccount) {
                    handleSignupLogin();
                    returnValue = true;
                }

                return returnValue;
            }
        });

        mPasswordEdit = (EditText) v.findViewById(R.id.password);
        mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Any editor action from the password field submits, and returning true consumes
                // it.
                handleSignupLogin();
                return true;
            }
        });

        mSignupButton = (Button) v.findViewById(R.id.signup_button);
        mSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSignupLogin();
            }
        });

        mForgotPasswordButton = (TextView) v.findViewById(R.id.forgot_password_trigger);
        mForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches to reset mode by hiding the password field, this link and the submit
                // button; the email field stays, since the reset request reads its text.
                mPasswordEdit.setVisibility(View.GONE);
                mForgotPasswordButton.setVisibility(View.GONE);
                mSignupButton.setVisibility(View.GONE);
                mResetPasswordButton.setVisibility(View.VISIBLE);
            }
        });

        mResetPasswordButton = (Button) v.findViewById(R.id.reset_password_button);
        mResetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Disabling the button stops duplicate reset requests while one is pending; the
                // callback enables it again whatever the outcome.
                view.setEnabled(false);
                mHubServer.resetPassword(mUsernameEdit.getText().toString(), new HubServer.HubServerCallback<Void>() {
                    @Override
                    public void onResult(Void aVoid, Exception e) {
                        view.setEnabled(true);
                        if (e != null) {
                            Log.e(TAG, "couldn't reset password: " + e.getMessage());
                            Crouton.makeText(getActivity(), R.string.signup_password_reset_failure, Style.ALERT).show();
                        } else {
                            Crouton.showText(getActivity(), R.string.signup_password_reset_success, Style.CONFIRM);

                            // On success the normal login layout comes back and the reset button
                            // is hidden again.
                            view.setVisibility(View.GONE);
                            mPasswordEdit.setVisibility(View.VISIBLE);
                            mForgotPasswordButton.setVisibility(View.VISIBLE);
                            mSignupButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });

        return v;
    }

    private void handleSignupLogin() {
        Log.v(TAG, "handleSignupLogin()");

        mEmail = mUsernameEdit.getText().toString().trim().toLowerCase();
        Future<AccountLookup> future;
        final String password;

        // check valid email
        if (!mEmail.matches("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$")) {
            mUsernameEdit.setError(getString(R.string.signup_error_invalid_email));
        // no password field yet: look up the account for the entered email
        } else if (!TextUtils.isEmpty(mEmail) && !mPasswordEdit.isShown()) {
            // A hidden password field means no account has been looked up yet. The dialog shown
            // here is hidden by onAccountLookup or onAccountLookupError.
            showProgressDialog();
            Log.v(TAG, "start check for username: " + mEmail);
            future = mSession.lookUpAccount(mEmail);
            // The task waits on the Future off the UI thread and hands the outcome back to this
            // fragment.
            new AccountLookupAsyncTask(this, future).execute();
        } else {
            // Password step: if either value is empty, nothing is sent and no message is shown.
            password = mPasswordEdit.getText().toString();

            if (!TextUtils.isEmpty(mEmail) && !TextUtils.isEmpty(password)) {
                // make progress dialog visible
                showProgressDialog();
                Crouton.cancelAllCroutons();
                // This uses mUserId from the earlier lookup, not the typed email. The user id and
                // password are percent-encoded so that characters such as '@' or ':' do not break the URL.
                String urlStr = String.format("https://%s:%s@service.example/%s", Uri.encode(mUserId), Uri.encode(password), "users/" + mUserId);
                // The background step performs the GET, parses the user and waits for invitations;
                // onPostExecute then finishes login or reports failure on the UI thread.
                new AsyncTask<String, Void, User>() {

                    @Override
                    protected User doInBackground(String... params) {
                        final DefaultHttpClient client = new DefaultHttpClient();
                        try {
                            HttpGet request = new HttpGet(params[0]);
                            // Sends mUserId and the password as a Basic Authorization header as
                            // well.
                            addCredentials(request, mUserId, password);

                            HttpResponse resp = client.execute(request);
                            // Only status 200 counts as success; any other status, or any
                            // exception below, ends in a null result.
                            if (resp.getStatusLine().getStatusCode() == 200) {
                                final ObjectMapper mapper = new ObjectMapper();
                                // The "org.couchdb.user:" prefix is removed from the body before
                                // mapping, so a value such as "org.couchdb.user:abc" reaches User
                                // as "abc".
                                User user = mapper.readValue(EntityUtils.toString(resp.getEntity()).replace("org.couchdb.user:", ""), User.class);
                                Future<List<Invitation>> invitesRefreshed = mSession.refreshInvitations(mUserId, password);

                                try {
                                    // Blocks this background thread until the invitation refresh
                                    // completes; its failures are only logged, so the login still
                                    // succeeds.
                                    invitesRefreshed.get();
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "invite refresh interrupted", e);
                                } catch (ExecutionException e) {
                                    Log.e(TAG, "invite refresh failed", e);
                                }
                                return user;
                            } else {
                                Log.e(TAG, "Error from couch");
                                Log.e(TAG, resp.getStatusLine().getReasonPhrase());

                                // request failed, hide the progress dialog
                                hideProgressDialog();
                            }
                        } catch (ClientProtocolException e) {
                            Log.e(TAG, "login failed", e);
                        } catch (IOException e) {
                            Log.e(TAG, "login failed", e);
                        } catch (Exception e) {
                            Log.e(TAG, "login failed", e);
                        } finally {
                            // Shutting down the connection manager in finally releases the
                            // client's connections on every path, including exceptions.
                            client.getConnectionManager().shutdown();
                        }
                        // A null result tells onPostExecute that the login failed.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(User user) {
                        // Every failure, whether a wrong password, a non-200 status or a network
                        // error, shows the same incorrect-password alert.
                        if (user != null) {
                            finishLogin(mUserId, password, user);
                        } else {
                            // login failed, hide the progress dialog
                            hideProgressDialog();
                            Crouton.showText(getActivity(), R.string.error_incorrect_password, Style.ALERT);
                        }
                    }
                }.execute(urlStr, "pendingInvitations");
            }
        }
    }

    // for a signed in user
    private void finishLogin(String username, String password, User user) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "finish login");
        }

        LoginHelper.LoginState state;

        // Picks the signup or signin tracking event and the matching LoginState from
        // mCreateNewAccount.
        if (mCreateNewAccount) {
            mApp.getMixPanel().track("a-mobileauth: signup succeeded", null);
            state = com.belvomex.hubapp.helper.LoginHelper.LoginState.LOGIN_CREATE;
        } else {
            mApp.getMixPanel().track("a-mobileauth: signin succeeded", null);
            state = com.belvomex.hubapp.helper.LoginHelper.LoginState.LOGIN_SUCCESS;
        }

        hideProgressDialog();

        // Without a callback the dialog is still hidden but the login result goes nowhere; with
        // one, the keyboard is closed before the host is told.
        if (mCallback != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // Passes the state, the parsed User and the plain password, with null as the last
            // argument.
            mCallback.onLoginStateChange(state, user, password, null);
        }
    }

    private void showProgressDialog() {
        // Hiding any earlier dialog first keeps at most one on screen; setCancelable(false) stops
        // the user from dismissing it during a request.
        hideProgressDialog();
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(R.string.signup_progress_title);
        mProgressDialog.setMessage(getText(R.string.signup_progress_authenticating));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        // Only a dialog that is still showing is dismissed. If dismiss throws
        // IllegalArgumentException, the error is logged to Crashlytics and mProgressDialog keeps
        // its reference.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            } catch (IllegalArgumentException e) {
                Crashlytics.log(Log.ERROR, TAG, e.getMessage());
            }
        }
    }

    private void addCredentials(HttpUriRequest request, String username, String password) {
        // For user "abc" and password "pw", "abc:pw" encodes to "YWJjOnB3"; NO_WRAP keeps the
        // header value on one line without a trailing newline.
        String userPass = String.format("%s:%s", username, password);
        request.setHeader("Authorization", "Basic " + Base64.encodeToString(userPass.getBytes(), Base64.NO_WRAP));
    }

    private void onAccountLookup(AccountLookup accountLookup) {
        hideProgressDialog();

        // A non-empty test variant from the lookup is passed to the tracker whether or not an
        // account was found.
        if (!TextUtils.isEmpty(accountLookup.testVariant))
            mTracker.setTestVariant(accountLookup.testVariant);

        // Found account: the password field is shown, cleared and focused, so isShown() now sends
        // the next submit to the password branch, and the user id is kept for it.
        if (accountLookup.foundAccount()) {
            mCreateNewAccount = false;
            mPasswordEdit.setVisibility(View.VISIBLE);
            mPasswordEdit.requestFocus();
            mPasswordEdit.setText("");
            mForgotPasswordButton.setVisibility(View.VISIBLE);
            mUserId = accountLookup.userId;
            mApp.getMixPanel().track("a-mobileauth: signin loaded", null);
        } else {
            // An unknown email is handed to the host's Listener; with no listener nothing more
            // happens beyond the hidden dialog.
            if (mListener != null)
                mListener.onNewUser(accountLookup);
        }
    }

    /**
     * Receives both interruption and execution failures from the lookup task.
     */
    private void onAccountLookupError(Throwable e) {
        Log.e(TAG, "account lookup failed", e);
        hideProgressDialog();
        Crouton.showText(getActivity(), R.string.error_looking_up_email, Style.ALERT);
    }

    /**
     * Implemented by the host activity to take over when the looked-up email has no account.
     */
    public interface Listener {
        public void onNewUser(AccountLookup accountLookup);
    }

    /**
     * Static, and holding the fragment only through a WeakReference, so a pending lookup does not
     * keep the fragment alive.
     */
    private static class AccountLookupAsyncTask extends AsyncTask<Void, Void, AccountLookup> {

        private final WeakReference<LoginFragment> mFragmentRef;
        private final Future<AccountLookup> mFuture;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background step has finished.
         */
        private Throwable mThrowable;

        AccountLookupAsyncTask(LoginFragment parentFragment, Future<AccountLookup> future) {
            mFragmentRef = new WeakReference<>(parentFragment);
            mFuture = future;
        }

        @Override
        protected AccountLookup doInBackground(Void... params) {
            AccountLookup accountLookup = null;
            try {
                // Blocks the background thread until the Session lookup completes.
                accountLookup = mFuture.get();
            } catch (InterruptedException e) {
                mThrowable = e;
            } catch (ExecutionException e) {
                mThrowable = e;
            }
            return accountLookup;
        }

        @Override
        protected void onPostExecute(AccountLookup accountLookup) {
            final LoginFragment parentFragment = mFragmentRef.get();
            // The result is dropped if the fragment was collected or is no longer attached after
            // the lookup ran.
            if (parentFragment == null || !parentFragment.isAdded()) {
                Log.e(TAG, "account lookup result discarded (parent fragment lost)");
                return;
            }
            // An error takes precedence; in that case accountLookup is null and onAccountLookup is
            // never called.
            if (mThrowable != null) {
                parentFragment.onAccountLookupError(mThrowable);
            } else {
                parentFragment.onAccountLookup(accountLookup);
            }
        }
    }
}
