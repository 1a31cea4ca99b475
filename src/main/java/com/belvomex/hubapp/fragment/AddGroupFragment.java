/*
 * The user's tap runs createGroup, which calls the server; on success it records the new id in
 * mPendingGroupId and starts the pull service. mPullReceiver, registered for the fragment's whole
 * life, waits for the pull broadcast carrying that id and then runs onGroupPulled. onAttach must
 * run first, because it injects mSession and mEventTracker and picks up the host callback.
 * onCreate reads the credentials that createGroup and the pull use.
 */
package com.belvomex.hubapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.helper.LoginHelper;
import com.belvomex.hubapp.replication.CouchDbPullService;
import com.belvomex.hubapp.tracking.EventTracker;

import java.util.Arrays;

import javax.inject.Inject;

/**
 * Names and creates a hub on the server, adds it to the application's groups and pulls its
 * database; once the pull has finished the hub becomes current and the host hears GROUP_CREATED
 * through LoginHelper.StatusCallback (the message carries the password, as in the sign-up flow).
 * In the sign-up flow the new user's "username" and "password" arguments are used, since no
 * account is stored yet.
 */
public class AddGroupFragment extends BaseFragment {
    private static final String TAG = "AddGroupFragment";

    public static final String ARG_IN_SIGNUP_FLOW = "inSignupFlow";

    @Inject Session mSession;
    @Inject EventTracker mEventTracker;
    private HubApplication mApp;
    private LoginHelper.StatusCallback mCallback;
    private EditText mNameInput;
    private ProgressDialog mProgressDialog;
    private boolean mInSignupFlow;
    private String mUsername;
    private String mPassword;
    /**
     * Id of the hub created here whose pull is awaited; null before creation.
     */
    private String mPendingGroupId;
    /**
     * Broadcasts for other groups, or any that arrive before a hub is created (id still null), are
     * ignored. Clearing the id before handling turns a second broadcast for the same group into a
     * no-op.
     */
    private final BroadcastReceiver mPullReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String groupId = intent.getStringExtra(CouchDbPullService.BROADCAST_EXTRA_GROUP_ID);
            if (groupId != null && groupId.equals(mPendingGroupId)) {
                mPendingGroupId = null;
                onGroupPulled(groupId);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mApp = (HubApplication) activity.getApplication();
        mApp.inject(this);
        activity.setTitle(R.string.settings_create_hub);

        // A host that doesn't implement the callback still creates the hub, but hears no
        // GROUP_CREATED.
        if (activity instanceof LoginHelper.StatusCallback) {
            mCallback = (LoginHelper.StatusCallback) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments the flag stays false and both credentials stay null, so
            // createGroup falls back to the activity-based server.
            mInSignupFlow = args.getBoolean(ARG_IN_SIGNUP_FLOW, false);
            mUsername = args.getString("username");
            mPassword = args.getString("password");
        }
        // Registered here and unregistered in onDestroy, not tied to the view, so a pull that
        // finishes while the view is being rebuilt is still caught.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPullReceiver,
                new IntentFilter(CouchDbPullService.BROADCAST_ACTION));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_group, container, false);
        mNameInput = (EditText) view.findViewById(R.id.group_name_input);
        view.findViewById(R.id.create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroup();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPullReceiver);
        hideProgressDialog();
    }

    private void createGroup() {
        // Trimmed first, so a name of only spaces is rejected like an empty one.
        final String name = mNameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            mNameInput.setError(getString(R.string.add_group_error_missing_name));
            return;
        }

        showProgressDialog();
        HubServer server;
        // Both credentials must be non-empty; a username without a password falls back to the
        // activity-based constructor.
        if (!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword)) {
            server = new HubServer(mUsername, mPassword);
        } else {
            server = new HubServer(getActivity());
        }
        server.createGroup(name, new HubServer.HubServerCallback<Group>() {
            @Override
            public void onResult(Group group, Exception ex) {
                // A null group without an exception also counts as failure. getActivity() can be
                // null if the fragment was detached before the response came back.
                if (ex != null || group == null) {
                    Log.e(TAG, "couldn't create group " + name, ex);
                    hideProgressDialog();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.add_group_error, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                mEventTracker.trackGroupCreated(name, mInSignupFlow);
                mApp.addGroupId(group.getId());

                // The hub becomes current once its database (with the group document) is here.
                mPendingGroupId = group.getId();
                mApp.startService(CouchDbPullService.getStartIntent(mApp,
                        Arrays.asList(group.getId()), mUsername, mPassword));
            }
        });
    }

    private void onGroupPulled(String groupId) {
        // The session learns of the group before it becomes current, and the dialog closes before
        // the host is told.
        mSession.addExistingGroup(groupId);
        mApp.setCurrentGroupId(groupId);
        hideProgressDialog();
        if (mCallback != null) {
            // Only the state and the password are passed; the other two arguments are null.
            mCallback.onLoginStateChange(LoginHelper.LoginState.GROUP_CREATED, null, mPassword, null);
        }
    }

    private void showProgressDialog() {
        // Dismissing any earlier dialog first keeps at most one on screen and the field pointing
        // at it.
        hideProgressDialog();
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getText(R.string.add_group_progress_message));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * The field is nulled after dismissing, so the failure path, onGroupPulled and onDestroy can
     * each call this without dismissing twice.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
