/*
 * Shows the signed-in user's profile and lets them edit the name, avatar and email address, and
 * restore an earlier purchase. onCreate finishes at once when the session has no user; otherwise
 * it wires the views. onResume fills the views from the user and starts observing it, and onPause
 * stops observing and saves a changed name. An email change goes from EmailDialogFragment to
 * updateEmail, which shows a blocking progress dialog while EmailAsyncTask waits on the returned
 * Future, then onEmailChanged handles the result. Restores run through PaymentActivityHelper,
 * which reports back through RestoreListener.
 */
package com.belvomex.hubapp.app.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.belvomex.hubapp.Constants;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.BaseFragmentActivity;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.auth.User;
import com.belvomex.hubapp.fragment.PickerDialogFragment;
import com.belvomex.hubapp.payment.PaymentActivityHelper;
import com.belvomex.hubapp.payment.UpgradePolicy;
import com.belvomex.hubapp.util.UpUtils;
import com.belvomex.hubapp.widget.RoundedCornersImageView;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.inject.Inject;

public class ProfileActivity extends BaseFragmentActivity {
    private static final String TAG = "ProfileActivity";

    private static final String EMAIL_FRAGMENT_TAG = "emailDialog";

    /**
     * Package-private so ProfileActivity$$InjectAdapter can assign it directly; the same holds for
     * the other two injected fields.
     */
    @Inject
    Session mSession;
    /**
     * Set once in onCreate. The lifecycle methods below dereference it without a null check.
     */
    private User mUser;
    @Inject
    ImageLoader mImageLoader;
    @Inject
    UpgradePolicy mUpgradePolicy;
    private PaymentActivityHelper mPaymentHelper;

    private RoundedCornersImageView mProfilePic;
    private TextView mNameView;
    private EditText mNameInput;
    private Button mSetProfilePicButton;
    private Button mEmailButton;
    private Button mRestoreButton;

    /**
     * Non-null only while an email update is waiting for its result.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Kept in a field so onPause can remove the exact watcher that onResume added; each resume
     * creates a new one.
     */
    private TextWatcher mNameWatcher;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUser = mSession.getUser();
        // Without a user there is nothing to show, so the caller gets RESULT_CANCELED and the
        // layout is never inflated.
        if (mUser == null) {
            setResult(RESULT_CANCELED);
            Toast.makeText(this, R.string.settings_could_not_load_profile, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_profile);
        mProfilePic = (RoundedCornersImageView) findViewById(R.id.profile_pic);
        mProfilePic.setDefaultImageResId(R.drawable.ic_contact_picture);
        mNameView = (TextView) findViewById(R.id.name);
        mNameInput = (EditText) findViewById(R.id.name_input);
        mSetProfilePicButton = (Button) findViewById(R.id.set_profile_pic_button);

        mEmailButton = (Button) findViewById(R.id.email);
        mEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Reads the email at click time, so the dialog starts from the latest address held
                // by mUser.
                DialogFragment fragment = EmailDialogFragment.newInstance(mUser.getEmail());
                fragment.show(getSupportFragmentManager(), EMAIL_FRAGMENT_TAG);
            }
        });

        mRestoreButton = (Button) findViewById(R.id.restore_button);
        // Checked once per onCreate. A paid session hides the button and never attaches its
        // listener.
        if (mSession.isPaid()) {
            mRestoreButton.setVisibility(View.GONE);
        } else {
            mRestoreButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    restorePurchases();
                }
            });
        }

        // Created last; onDestroy disposes it and onActivityResult forwards purchase results to
        // it.
        mPaymentHelper = new PaymentActivityHelper(this);
    }

    @Override protected void onResume() {
        super.onResume();

        // Runs before the watcher is added, so the setText calls in refreshViews do not reach the
        // new watcher.
        refreshViews();
        mUser.addObserver(mObserver);

        mProfilePic.setOnClickListener(mSetProfilePicListener);
        // Copies each edit in mNameInput into mNameView as the user types. The name itself is
        // saved only in onPause.
        mNameWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable s) {
                mNameView.setText(s.toString());
            }
        };
        mNameInput.addTextChangedListener(mNameWatcher);
        mSetProfilePicButton.setOnClickListener(mSetProfilePicListener);
    }

    @Override protected void onPause() {
        super.onPause();

        // Removed before the name update below, so user-change notifications no longer refresh the
        // views while paused.
        mUser.deleteObserver(mObserver);
        mNameInput.removeTextChangedListener(mNameWatcher);

        String newName = mNameInput.getText().toString();
        // TextUtils.equals treats two nulls as equal. An unchanged name causes no update call.
        if (!TextUtils.equals(mUser.getName(), newName)) {
            mUser.updateName(newName);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        // Null when onCreate returned before creating the helper. Clearing it afterwards keeps
        // dispose to a single call.
        if (mPaymentHelper != null) {
            mPaymentHelper.dispose();
            mPaymentHelper = null;
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of the purchase flow are handled by the payment helper.
        if (requestCode == 702058) {
            mPaymentHelper.handleActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                result = UpUtils.navigateUp(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void refreshViews() {
        String name = mUser.getName();

        mNameView.setText(name);
        mNameInput.setText(name);

        mEmailButton.setText(mUser.getEmail());

        // The avatar URL is loaded through the injected ImageLoader, with the placeholder set in
        // onCreate shown by the view.
        mProfilePic.setImageUrl(mUser.getAvatarUrl(), mImageLoader);
    }

    public void updateEmail(String newEmail) {
        // A dialog left from an earlier request is dismissed before the field is pointed at a new
        // one.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.settings_change_email_in_progress));
        // Not cancelable, so it stays up until onEmailChanged dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // The update runs behind the returned Future. EmailAsyncTask keeps the blocking get off
        // the main thread.
        Future<Void> future = mUser.updateEmail(newEmail);
        new EmailAsyncTask(this, newEmail, future).execute();
    }

    /**
     * Static, with a weak reference, so a running task does not keep a destroyed activity alive.
     */
    private static class EmailAsyncTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ProfileActivity> mActivityRef;
        private final String mEmail;
        private final Future<Void> mFuture;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible on the main thread.
         */
        private Throwable mThrowable;

        public EmailAsyncTask(ProfileActivity activity, String email, Future<Void> future) {
            mActivityRef = new WeakReference<ProfileActivity>(activity);
            mEmail = email;
            mFuture = future;
        }

        @Override protected Void doInBackground(Void... params) {
            Void result = null;
            try {
                result = mFuture.get();
            } catch (InterruptedException | ExecutionException e) {
                mThrowable = e;
            }
            return result;
        }

        @Override protected void onPostExecute(Void aVoid) {
            ProfileActivity activity = mActivityRef.get();
            // When the activity has been collected or is finishing, no callback runs, and this
            // path never dismisses the progress dialog.
            if (activity != null && !activity.isFinishing()) {
                activity.onEmailChanged(mEmail, mThrowable);
            }
        }
    }

    public void onEmailChanged(String email, Throwable throwable) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (throwable != null) {
            boolean duplicate = false;
            // An ExecutionException whose cause is a VolleyError with status 409 counts as a
            // duplicate. An InterruptedException, or a VolleyError with no networkResponse, leads
            // to the generic toast instead.
            if (throwable.getCause() instanceof VolleyError) {
                VolleyError error = (VolleyError) throwable.getCause();
                duplicate = error.networkResponse != null && error.networkResponse.statusCode == 409;
            }

            if (duplicate) {
                Log.i(TAG, "email update failed (duplicate email)");
                // Reopens the dialog with the current address as the original and the rejected one
                // prefilled.
                DialogFragment dialogFragment = EmailDialogFragment.newInstance(mUser.getEmail(), email);
                dialogFragment.show(getSupportFragmentManager(), EMAIL_FRAGMENT_TAG);
            } else {
                Log.e(TAG, "email update failed", throwable);
                Toast.makeText(this, R.string.settings_change_email_generic_error, Toast.LENGTH_LONG).show();
            }
        } else {
            // Success updates only the button text; mUser is not re-read here.
            mEmailButton.setText(email);
        }
    }

    private void restorePurchases() {
        // Disabled until one of the two callbacks enables it again, which blocks a second restore
        // while one is running.
        mRestoreButton.setEnabled(false);
        Toast.makeText(this, "Attempting to restore purchase...", Toast.LENGTH_SHORT).show();
        mPaymentHelper.restorePurchases(mUpgradePolicy, new RestoreListener(this));
    }

    /**
     * Holds the activity weakly, so a callback that arrives after the activity has been collected
     * is dropped without effect.
     */
    private static class RestoreListener implements PaymentActivityHelper.RestorePurchaseListener {
        private final WeakReference<ProfileActivity> mActivity;

        public RestoreListener(ProfileActivity activity) {
            mActivity = new WeakReference<ProfileActivity>(activity);
        }

        @Override public void onRestorePurchaseSuccess(boolean restoredPurchase) {
            ProfileActivity activity = mActivity.get();
            if (activity != null) {
                activity.onRestorePurchaseSuccess(restoredPurchase);
            }
        }

        @Override public void onRestorePurchaseFailure() {
            ProfileActivity activity = mActivity.get();
            if (activity != null) {
                activity.onRestorePurchaseFailure();
            }
        }
    }

    public void onRestorePurchaseSuccess(boolean restoredPurchase) {
        String message = restoredPurchase ? "Your previous subscription was restored."
                : "Couldn't find any previous purchases to restore.";
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        mRestoreButton.setEnabled(true);

        // Once a purchase is restored the button is hidden, matching the paid state that onCreate
        // hides it for.
        if (restoredPurchase) {
            mRestoreButton.setVisibility(View.GONE);
        }
    }

    public void onRestorePurchaseFailure() {
        Toast.makeText(this, "Failed to restore purchases. Please try again or contact support.",
                Toast.LENGTH_LONG).show();
        mRestoreButton.setEnabled(true);
        // Forced visible so the user can retry after a failure.
        mRestoreButton.setVisibility(View.VISIBLE);
    }

    /**
     * Dialog that upon confirmation, will update the user's email address.
     */
    public static class EmailDialogFragment extends DialogFragment {
        public static EmailDialogFragment newInstance(String email) {
            return newInstance(email, null);
        }

        /**
         * duplicateEmail is null in the normal flow. A non-empty value marks a retry after a 409.
         */
        public static EmailDialogFragment newInstance(String email, String duplicateEmail) {
            EmailDialogFragment fragment = new EmailDialogFragment();
            Bundle args = new Bundle();
            args.putString("email", email);
            args.putString("duplicateEmail", duplicateEmail);
            fragment.setArguments(args);

            return fragment;
        }

        private EditText mInput;

        private String mOriginalEmail;
        private String mDuplicateEmail;

        @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Read from the arguments each time the dialog is created, so the values survive
            // fragment recreation.
            mOriginalEmail = getArguments().getString("email");
            mDuplicateEmail = getArguments().getString("duplicateEmail");
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_email, null);

            mInput = (EditText) view.findViewById(R.id.email);
            mInput.setText(mOriginalEmail);
            // The rejected address replaces the original in the input, but mOriginalEmail keeps
            // the old value for the comparison on OK.
            if (!TextUtils.isEmpty(mDuplicateEmail)) {
                mInput.setText(mDuplicateEmail);
                mInput.setError(getString(R.string.settings_change_email_duplicate_error));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.settings_change_email_dialog_title);
            builder.setView(view);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    String originalEmail = mOriginalEmail.trim().toLowerCase(Locale.US);
                    String newEmail = mInput.getText().toString().trim().toLowerCase(Locale.US);
                    if (!TextUtils.equals(originalEmail, newEmail)) {
                        ((ProfileActivity) getActivity()).updateEmail(newEmail);
                    }
                }
            });

            return builder.create();
        }
    }

    /**
     * Shared by the avatar image and the set-picture button; onResume attaches it to both.
     */
    private View.OnClickListener mSetProfilePicListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Any earlier picker is removed in the same transaction, so only one is shown.
            // addToBackStack lets Back pop the new dialog.
            Fragment prev = fm.findFragmentByTag("picker");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            Bundle args = new Bundle();
            args.putInt("action", Constants.AVATAR_IMAGE_REQUEST);
            // The picker is asked for a 96 by 96 crop for the avatar request.
            args.putInt("cropWidth", 96);
            args.putInt("cropHeight", 96);

            DialogFragment newFragment = new PickerDialogFragment();
            newFragment.setArguments(args);
            newFragment.show(ft, "picker");
        }
    };

    /**
     * Registered in onResume and removed in onPause. Any change to the user re-renders all views,
     * including resetting the text in mNameInput.
     */
    private final Observer mObserver = new Observer() {
        @Override public void update(Observable observable, Object data) {
            refreshViews();
        }
    };
}
