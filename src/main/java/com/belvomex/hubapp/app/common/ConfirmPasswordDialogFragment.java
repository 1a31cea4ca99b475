package com.belvomex.hubapp.app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.auth.User;
import com.belvomex.hubapp.tracking.EventTracker;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

import javax.inject.Inject;

/**
 * Asks for the password again after a credential check has failed (Session.hasPasswordChanged),
 * for example when it was changed on another device. A password the server accepts replaces the
 * stored one; "forgot password" sends the reset mail. It can't be cancelled: syncing needs the
 * right password.
 */
public class ConfirmPasswordDialogFragment extends DialogFragment {
    private static final String TAG = "ConfirmPasswordDialog";

    /**
     * Implemented by the host to hear that the new password is in use.
     */
    public interface Listener {
        public void onPasswordConfirmed();
    }

    @Inject Session mSession;
    @Inject EventTracker mEventTracker;
    private Listener mListener;
    private EditText mPasswordInput;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((HubApplication) activity.getApplication()).inject(this);
        if (activity instanceof Listener) {
            mListener = (Listener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        if (savedInstanceState == null) {
            mEventTracker.trackInvalidPasswordPrompted();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm_password, null);
        mPasswordInput = (EditText) view.findViewById(R.id.password_input);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm_password_title)
                .setMessage(R.string.confirm_password_message)
                .setView(view)
                .setPositiveButton(R.string.confirm_password_submit, null)
                .setNeutralButton(R.string.confirm_password_reset, null)
                .create();
        // The buttons are wired once shown, so a tap doesn't dismiss the dialog before the server
        // has answered.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitPassword();
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetPassword();
                    }
                });
            }
        });
        return dialog;
    }

    private void submitPassword() {
        String password = mPasswordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            mPasswordInput.setError(getString(R.string.signup_error_missing_password));
            return;
        }
        mEventTracker.trackSubmittedPasswordFromPasswordPrompt();
        new VerifyTask(this, mSession.verifyCredentials(mSession.getUserId(), password), password)
                .execute();
    }

    private void onVerified(Boolean verified, String password) {
        if (Boolean.TRUE.equals(verified)) {
            mSession.usePassword(password);
            if (mListener != null) {
                mListener.onPasswordConfirmed();
            }
            dismissAllowingStateLoss();
        } else if (verified == null) {
            Toast.makeText(getActivity(), R.string.confirm_password_check_failed, Toast.LENGTH_LONG).show();
        } else {
            mPasswordInput.setError(getString(R.string.error_incorrect_password));
        }
    }

    private void resetPassword() {
        mEventTracker.trackResetPasswordFromPasswordPrompt();
        User user = mSession.getUser();
        String email = user != null ? user.getEmail() : null;
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(getActivity(), R.string.signup_password_reset_failure, Toast.LENGTH_LONG).show();
        } else {
            new ResetTask(this, mSession.resetPassword(email)).execute();
        }
    }

    private void onReset(boolean sent) {
        Toast.makeText(getActivity(), sent ? R.string.signup_password_reset_success
                : R.string.signup_password_reset_failure, Toast.LENGTH_LONG).show();
    }

    /**
     * Waits for the credential check off the main thread: true, false (401/403), or null when the
     * check itself failed.
     */
    private static class VerifyTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<ConfirmPasswordDialogFragment> mFragmentRef;
        private final Future<Boolean> mFuture;
        private final String mPassword;

        VerifyTask(ConfirmPasswordDialogFragment fragment, Future<Boolean> future, String password) {
            mFragmentRef = new WeakReference<ConfirmPasswordDialogFragment>(fragment);
            mFuture = future;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return mFuture.get();
            } catch (Exception e) {
                Log.e(TAG, "credential check failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean verified) {
            ConfirmPasswordDialogFragment fragment = mFragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.onVerified(verified, mPassword);
            }
        }
    }

    private static class ResetTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<ConfirmPasswordDialogFragment> mFragmentRef;
        private final Future<Void> mFuture;

        ResetTask(ConfirmPasswordDialogFragment fragment, Future<Void> future) {
            mFragmentRef = new WeakReference<ConfirmPasswordDialogFragment>(fragment);
            mFuture = future;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                mFuture.get();
                return true;
            } catch (Exception e) {
                Log.e(TAG, "password reset failed", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            ConfirmPasswordDialogFragment fragment = mFragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.onReset(sent);
            }
        }
    }
}
