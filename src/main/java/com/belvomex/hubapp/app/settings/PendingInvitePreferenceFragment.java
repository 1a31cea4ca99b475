/*
 * Settings screen for one pending group invitation, offering resend and cancel actions. onCreate
 * injects Session and EventTracker, looks up the group and invitation named in its arguments,
 * titles the action bar with the first invited address and wires two preferences to resendInvite
 * and cancelInvite. Each action gets a Future from the group, shows a progress dialog and gives
 * the Future to an InviteAsyncTask. The task waits for it off the main thread, then calls
 * onResendComplete or onCancelComplete. On success the host activity gets RESULT_OK and finishes;
 * on failure it stays open with an error toast.
 */
package com.belvomex.hubapp.app.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Invitation;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.tracking.EventTracker;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.inject.Inject;

public class PendingInvitePreferenceFragment extends PreferenceFragment {
    private static final String TAG = PendingInvitePreferenceFragment.class.getSimpleName();
    /**
     * Argument keys shared by withArgs and onCreate; both sides must use these same constants.
     */
    private static final String ARG_GROUP_ID = "groupId";
    private static final String ARG_INVITE_ID = "extraId";

    @Inject
    Session mSession;
    @Inject
    EventTracker mEventTracker;

    private Group mGroup;
    private Invitation mInvite;
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((HubApplication) getActivity().getApplication()).inject(this);

        final String groupId = getArguments().getString(ARG_GROUP_ID);
        final String inviteId = getArguments().getString(ARG_INVITE_ID);

        // The lookup uses the injected session, so injection must come first. If either id is
        // unknown, mInvite stays null, the title is left unset and both actions do nothing through
        // isInvitePending.
        mGroup = mSession.getGroup(groupId);
        if (mGroup != null) {
            mInvite = mGroup.getInvitation(inviteId);
        }

        // Needs a non-empty address list; an invite sent to two addresses shows only the first one
        // as the title.
        if (mInvite != null && !mInvite.getEmailAddresses().isEmpty()) {
            // The host activity must be a SherlockPreferenceActivity, or this cast throws
            // ClassCastException.
            ActionBar actionBar = ((SherlockPreferenceActivity) getActivity()).getSupportActionBar();
            actionBar.setTitle(mInvite.getEmailAddresses().get(0));
        }

        addPreferencesFromResource(R.xml.pending_invite_prefs);
        // findPreference returns null for a key missing from pending_invite_prefs, so the XML must
        // define both button keys.
        Preference resendPref = findPreference(getString(R.string.pref_resend_invite_button_key));
        resendPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                resendInvite();
                // Returning false lets the preference's default click handling continue.
                return false;
            }
        });
        Preference cancelPref = findPreference(getString(R.string.pref_cancel_invite_button_key));
        cancelPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                cancelInvite();
                return false;
            }
        });
    }

    private void resendInvite() {
        // Only an invite that is not deleted and still has the invited status can be resent;
        // otherwise the click shows no dialog and does nothing.
        if (isInvitePending()) {
            showProgressDialog(R.string.invitations_resending_invite_message);
            // The Future is waited on only inside the task, never on the main thread.
            Future<Void> future = mGroup.resendInvitation(mInvite.getId());
            InviteAsyncTask task = new InviteAsyncTask(this, InviteTask.RESEND, future);
            task.execute();
        }
    }

    /**
     * Runs on the main thread from onPostExecute. throwable is null on success, or the
     * InterruptedException or ExecutionException caught while waiting.
     */
    private void onResendComplete(Throwable throwable) {
        dismissProgressDialog();
        if (throwable != null) {
            Log.e(TAG, "failed to resend invite", throwable);
            Toast.makeText(getActivity(), R.string.invitations_resend_invite_failure, Toast.LENGTH_LONG).show();
        } else {
            mEventTracker.trackInviteResend();
            Toast.makeText(getActivity(), R.string.invitations_resend_invite_success, Toast.LENGTH_SHORT).show();
            // On success, RESULT_OK goes to the launching activity and the screen closes; on
            // failure it stays open.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void cancelInvite() {
        if (isInvitePending()) {
            showProgressDialog(R.string.invitations_cancelling_invite_message);
            Future<Void> future = mGroup.cancelInvitation(mInvite.getId());
            InviteAsyncTask task = new InviteAsyncTask(this, InviteTask.CANCEL, future);
            task.execute();
        }
    }

    /**
     * Same flow as onResendComplete, with cancel messages and cancel tracking.
     */
    private void onCancelComplete(Throwable throwable) {
        dismissProgressDialog();
        if (throwable != null) {
            Log.e(TAG, "failed to cancel invite", throwable);
            Toast.makeText(getActivity(), R.string.invitations_cancel_invite_failure, Toast.LENGTH_LONG).show();
        } else {
            mEventTracker.trackInviteCancelled();
            Toast.makeText(getActivity(), R.string.invitations_cancel_invite_success, Toast.LENGTH_SHORT).show();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * mProgressDialog holds only the latest dialog. A dialog still showing from an earlier action
     * is dismissed before the new one replaces it.
     */
    private void showProgressDialog(int messageResId) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(messageResId));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();
    }

    /**
     * Clearing the field makes a second call do nothing, and lets showProgressDialog skip its
     * dismiss check.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private boolean isInvitePending() {
        // TextUtils.equals accepts a null status without throwing.
        return mInvite != null && !mInvite.isDeleted() &&
                TextUtils.equals(mInvite.getStatus(), Invitation.STATUS_INVITED);
    }

    private enum InviteTask {
        RESEND, CANCEL
    }

    /**
     * Static class holding only a weak fragment reference, so a running task does not keep the
     * fragment or its activity alive.
     */
    private static class InviteAsyncTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<PendingInvitePreferenceFragment> mFragmentRef;
        private final InviteTask mInviteTask;
        private final Future<Void> mFuture;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask orders these two steps,
         * so no extra locking is used.
         */
        private Throwable mThrowable;

        InviteAsyncTask(PendingInvitePreferenceFragment fragment, InviteTask task, Future<Void> future) {
            mFragmentRef = new WeakReference<PendingInvitePreferenceFragment>(fragment);
            mInviteTask = task;
            mFuture = future;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Blocks the background thread until the group operation ends; the value is Void,
                // so only a thrown exception matters.
                mFuture.get();
            } catch (InterruptedException e) {
                // Both exception kinds reach the fragment as a failure through the same field.
                mThrowable = e;
            } catch (ExecutionException e) {
                mThrowable = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void ignored) {
            PendingInvitePreferenceFragment fragment = mFragmentRef.get();
            // If the fragment has been collected or is no longer attached, the result is discarded.
            if (fragment != null && fragment.isAdded()) {
                // The kind chosen at creation picks the callback; for example, RESEND with a null
                // mThrowable leads to the resend success path.
                if (mInviteTask.equals(InviteTask.RESEND)) {
                    fragment.onResendComplete(mThrowable);
                } else if (mInviteTask.equals(InviteTask.CANCEL)) {
                    fragment.onCancelComplete(mThrowable);
                }
            }
        }
    }

    /**
     * Stores both ids in the argument bundle that onCreate reads back, so use this method rather
     * than the constructor.
     */
    public static PendingInvitePreferenceFragment withArgs(String groupId, String inviteId) {
        PendingInvitePreferenceFragment fragment = new PendingInvitePreferenceFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_GROUP_ID, groupId);
        arguments.putString(ARG_INVITE_ID, inviteId);
        fragment.setArguments(arguments);
        return fragment;
    }
}
