/*
 * Sign-up screen that collects a full name and password for a known email and creates the user
 * through HubServer. Because `onAttach` injects the session, tracker and preferences through
 * HubApplication, `onCreateView` and `onResume` depend on it having run first. After the server
 * returns an id, the fragment waits up to five seconds for the session's invitations on a
 * background task, then hides the progress dialog and hands the new user to the hosting Listener.
 * The title and button text come from fragment arguments, or else from PlistUtils keys chosen by
 * the hasInvites argument. The avatar follows the session's guest avatar while the fragment is
 * resumed.
 */
package com.belvomex.hubapp.fragment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvomex.hubapp.Constants;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.Invitation;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.config.PlistUtils;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.dao.User;
import com.belvomex.hubapp.tracking.EventTracker;

import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

/**
 * Fragment for creating a new account (Sign Up).
 *
 */
public class CreateAccountFragment extends BaseFragment {

    private static final String TAG = "CreateAccountFragment";

    /**
     * Argument keys: ARG_BUTTON and ARG_TITLE override the displayed texts, ARG_HAS_INVITES picks
     * which PlistUtils key is read, and ARG_TEST_VARIANT is passed unchanged to createUser.
     */
    public static final String ARG_EMAIL = "email";
    public static final String ARG_BUTTON = "button";
    public static final String ARG_TITLE = "title";
    public static final String ARG_HAS_INVITES = "hasInvites";
    public static final String ARG_TEST_VARIANT = "testVariant";

    private EditText mNameInput;
    private EditText mPasswordInput;
    private ImageView mProfileImage;
    private String mEmail;
    private Listener mListener;
    /**
     * Built in onAttach, so it is null until the fragment is attached.
     */
    private HubServer mServer;
    /**
     * Holds the dialog only while one is showing; hideProgressDialog sets it back to null.
     */
    private ProgressDialog mProgressDialog;

    @Inject
    Session mSession;

    @Inject
    EventTracker mEventTracker;

    @Inject
    SharedPreferences mPreferences;

    /**
     * Listener interface for Activities that want to receive callbacks from this fragment.
     */
    public interface Listener {
        /**
         * Called when the user successfully creates an account.
         *
         * @param user User object created on the server
         * @param password password used to create the user
         */
        public void onUserCreated(User user, String password);
    }

    public CreateAccountFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        // The inject call after super.onAttach fills the @Inject fields, which onCreateView
        // (through getPlistText) and onResume read later.
        super.onAttach(activity);
        ((HubApplication)activity.getApplication()).inject(this);
        mServer = new HubServer(
                activity,
                (AccountManager)activity.getSystemService(Activity.ACCOUNT_SERVICE));
        activity.setTitle(R.string.create_account_title);

        // The listener is optional; a host that does not implement Listener gets no callback after
        // a successful sign-up.
        if(activity instanceof Listener) {
            mListener = (Listener)activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.create_account, container, false);

        mNameInput = (EditText)v.findViewById(R.id.name_input);
        mPasswordInput = (EditText)v.findViewById(R.id.password_input);
        mProfileImage = (ImageView)v.findViewById(R.id.profile_image);

        Bundle args = getArguments();
        if (args != null) {
            // mEmail stays null without arguments and is passed as-is to createUser and to the new
            // User.
            mEmail = args.getString(ARG_EMAIL);
        }

        TextView titleView = (TextView) v.findViewById(R.id.title);
        // Example: with arguments {title: "Join"} this returns "Join"; with no title but
        // hasInvites true, it reads the signupTitleTextHasPendingInvites key.
        String title = getPlistText(ARG_TITLE,
                "signupTitleTextHasPendingInvites",
                R.string.signup_title_text_with_pending_invites,
                "signupTitleText",
                R.string.signup_title_text);
        // An empty result leaves the text set by the layout.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        // Forces the default typeface on the password field, whatever the layout or input type had
        // set.
        mPasswordInput.setTypeface(Typeface.DEFAULT);

        mProfileImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onProfileImageClicked();
            }
        });

        Button continueButton = (Button)v.findViewById(R.id.continue_button);
        String buttonText = getPlistText(ARG_BUTTON,
                "signupButtonTextHasPendingInvites",
                R.string.signup_button_text_with_pending_invites,
                "signupButtonText",
                R.string.signup_button_text);
        if (!TextUtils.isEmpty(buttonText)) {
            continueButton.setText(buttonText);
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onContinueButtonClicked();
            }
        });

        mNameInput.requestFocus();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is removed while paused, so the avatar is reloaded here to catch changes
        // made in the meantime.
        refreshAvatar();
        mSession.addObserver(mSessionObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addObserver in onResume, so the session never notifies a paused fragment.
        mSession.deleteObserver(mSessionObserver);
    }

    private final Observer mSessionObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            // Ignores the observable and its argument and simply reloads from the session.
            refreshAvatar();
        }
    };

    private void refreshAvatar() {
        // Show the session's guest avatar if there is one, otherwise the placeholder.
        byte[] bytes = mSession.getGuestAvatar();
        if (bytes != null ) {
            // BitmapFactory returns null for bytes it cannot decode, which leaves the image view
            // empty instead of showing the placeholder.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
            mProfileImage.setImageBitmap(bitmap);
        } else {
            mProfileImage.setImageResource(R.drawable.ic_contact_picture);
        }
    }

    private void onProfileImageClicked() {
        FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Removes any existing "picker" so that at most one picker dialog exists, and adds to the
        // back stack so Back dismisses it.
        Fragment prev = fm.findFragmentByTag("picker");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        Bundle args = new Bundle();
        // Tells the picker this is an avatar request and asks for a 96x96 crop.
        args.putInt("action", Constants.AVATAR_IMAGE_REQUEST);
        args.putInt("cropWidth", 96);
        args.putInt("cropHeight", 96);

        PickerDialogFragment d = new PickerDialogFragment();
        d.setArguments(args);
        d.show(ft, "picker");
    }

    private void onContinueButtonClicked() {
        // The name is trimmed but the password is not, so leading or trailing spaces count as part
        // of the password.
        String name = mNameInput.getText().toString().trim();
        String password = mPasswordInput.getText().toString();
        boolean errored = false;

        // Checks run in order (missing name, missing surname, missing password), and errored keeps
        // focus on the first bad field. Example: name "Ada" with an empty password puts the
        // full-name error and focus on the name field, while the password field gets its error
        // without focus.
        if (TextUtils.isEmpty(name)) {
            mNameInput.requestFocus();
            mNameInput.setError(getString(R.string.signup_error_missing_name));
            errored = true;
        }

        // Runs only when a name exists; "Ada Lovelace" passes, while "Ada" or "Ada " (trimmed to
        // "Ada") fails.
        if (!errored && !name.contains(" ")) {
            mNameInput.requestFocus();
            mNameInput.setError(getString(R.string.signup_error_missing_full_name));
            errored = true;
        }

        if (TextUtils.isEmpty(password)) {
            if (!errored) {
                mPasswordInput.requestFocus();
            }
            mPasswordInput.setError(getString(R.string.signup_error_missing_password));
            errored = true;
        }

        if (!errored) {
            // The dialog cannot be cancelled, so the form stays blocked until a failure or the
            // post-wait step hides it.
            showProgressDialog();

            String testVariant = getArguments() != null
                    ? getArguments().getString(ARG_TEST_VARIANT)
                    : null;
            mServer.createUser(mEmail, password, name, testVariant, new HubServer.HubServerCallback<String>() {
                @Override
                public void onResult(String userId, Exception ex) {
                    // On failure the dialog is hidden and a toast is shown, but the inputs are
                    // kept so the user can retry.
                    if (ex != null) {
                        Log.e(TAG, "create user failed", ex);

                        hideProgressDialog();
                        Toast.makeText(getActivity(), R.string.signup_error_create_user, Toast.LENGTH_LONG).show();
                    } else {
                        // The User is built locally from the inputs and the returned id, and
                        // createdAt is the device's current time.
                        final User user = new User();
                        user.setId(userId);
                        user.setName(name);
                        user.setEmail(mEmail);
                        user.setCreatedAt(new Date());
                        mEventTracker.setUser(user);

                        // Starts the invitation refresh with the new id and password; the future
                        // is only waited on below.
                        Future<List<Invitation>> invitesFuture = mSession.refreshInvitations(userId, password);

                        // Wait up to five seconds for the invitations to load before continuing
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    // Blocks only the background thread; a timeout, failure or
                                    // interrupt is logged and swallowed, so sign-up always
                                    // proceeds after at most about five seconds.
                                    invitesFuture.get(5, TimeUnit.SECONDS);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "invite fetch interrupted", e);
                                } catch (ExecutionException e) {
                                    Log.e(TAG, "invite fetch failed", e);
                                } catch (TimeoutException e) {
                                    Log.e(TAG, "invite fetch timed out", e);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // Runs on the UI thread after the wait, whether or not the
                                // invitations arrived. A fragment detached meanwhile (the device
                                // rotated, or the screen closed) has no screen to go on from.
                                Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                // The dialog is hidden only after the wait, so it covers both
                                // account creation and the invitation fetch.
                                hideProgressDialog();

                                // Hide keyboard
                                InputMethodManager imm = (InputMethodManager) activity
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                // Uses the name field's window token to close the soft keyboard
                                // before handing control to the host.
                                imm.hideSoftInputFromWindow(mNameInput.getWindowToken(), 0);

                                if (mListener != null) {
                                    // The host receives the locally built User and the plain-text
                                    // password it needs to sign in.
                                    mListener.onUserCreated(user, password);
                                }

                            }
                        }.execute();
                    }
                }
            });
        }
    }

    private void showProgressDialog() {
        // Dismisses any earlier dialog first, so repeated calls never stack dialogs.
        hideProgressDialog();
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(R.string.signup_progress_title);
        mProgressDialog.setMessage(getText(R.string.signup_progress_authenticating));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        // The field is set back to null only when the dialog was showing; a hidden dialog's
        // reference is kept.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Resolves a display text by priority: a non-empty argument named argName first, then
     * PlistUtils with the invite or non-invite key and resource id.
     */
    private String getPlistText(String argName, String invitePlistKey, int inviteResId,
            String noInvitePlistKey, int noInviteResId) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String argText = bundle.getString(argName);
            if (!TextUtils.isEmpty(argText)) {
                return argText;
            }
        }

        // With no arguments, or no hasInvites flag, the non-invite key and resource are used.
        boolean hasInvites = bundle != null && bundle.getBoolean(ARG_HAS_INVITES, false);

        String text;
        if (hasInvites) {
            text = PlistUtils.getText(getActivity(), mPreferences, invitePlistKey, inviteResId);
        } else {
            text = PlistUtils.getText(getActivity(), mPreferences, noInvitePlistKey, noInviteResId);
        }

        return text;
    }
}
