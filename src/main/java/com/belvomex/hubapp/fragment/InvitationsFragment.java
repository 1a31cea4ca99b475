/*
 * Lists a user's pending group invitations and lets them accept or ignore each one, either during
 * signup or later. A loader fetches invitations from the server on a background thread;
 * onLoadFinished merges them with the session's own invitations into the private adapter, which
 * renders one row per invite plus an optional trailing "show ignored" button row. Accepting calls
 * the server, registers the returned group IDs with the application, then either finishes at once
 * (delayed sync) or seeds the database and waits for one pull-finished broadcast per group. The
 * broadcast receiver, progress dialog and pending-group set are fragment state shared by these
 * callbacks, and the hosting activity gets an INVITE_ACCEPTED state change once no invitations
 * remain in the signup flow.
 */
package com.belvomex.hubapp.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.crashlytics.android.Crashlytics;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.adapter.ArrayAdapterCompat;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.dataaccess.dao.Invitation;
import com.belvomex.hubapp.helper.LoginHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationsFragment extends SherlockListFragment
        implements LoaderManager.LoaderCallbacks<List<Invitation>> {

    // this is the ID for receiving invitations from the server
    private static final int LOADER_ID = 1;
    private static final String TAG = "InvitationsFragment";

    /**
     * Argument key; when true, hides the ignore buttons, shows the options menu and sends
     * INVITE_ACCEPTED to the activity callback once the list empties.
     */
    public static final String ARG_IN_SIGNUP_FLOW = "inSignupFlow";
    /**
     * Argument key; when true, accepting an invite skips the database seeding and the wait for
     * pull-finished broadcasts.
     */
    public static final String ARG_DELAY_SYNC = "delaySync";

    /**
     * Filled by the application's injection in onAttach, so it is available from onCreate onwards.
     */
    @Inject Session mSession;
    private HubApplication mApp;
    private InvitationAdapter mAdapter;
    private TextView mEmptyView;
    private ProgressDialog mProgressDialog;
    // a set containing the group IDs still waiting for their pull to finish
    private Set<String> mPendingGroups = Collections.emptySet();
    /**
     * Registered in onCreate and unregistered in onDestroy, and also unregistered early after an
     * accept when sync is delayed.
     */
    private final BroadcastReceiver mSyncBroadcastReceiver = new SyncBroadcastReceiver();

    // the user values are only set when in the signup flow.  Otherwise, we just grab the default
    // account
    private String mUsername;
    private String mPassword;
    /**
     * Read once from the arguments; false when no arguments are given.
     */
    private boolean mDelaySync;
    // in the signup flow the ignore buttons are hidden and the options menu is shown
    private boolean mInSignupFlow;
    /**
     * Stays null unless the activity implements the callback interface, and every use checks for
     * null first, so a non-implementing host simply gets no state changes.
     */
    private LoginHelper.StatusCallback mCallback;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((HubApplication)activity.getApplication()).inject(this);
        activity.setTitle(R.string.accept_invitations_title);

        if(activity instanceof LoginHelper.StatusCallback) {
            mCallback = (LoginHelper.StatusCallback)activity;
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Bundle args = getArguments();
        if(args != null) {
            mDelaySync = args.getBoolean(ARG_DELAY_SYNC, false);
            mInSignupFlow = args.getBoolean(ARG_IN_SIGNUP_FLOW, false);
            // The options menu, holding only the add item, appears only in the signup flow.
            setHasOptionsMenu(mInSignupFlow);

            // Bundle.getString with a default value needs API 12, so older devices read the raw
            // value and convert it with toString; a missing key gives null on both paths.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                mUsername = args.getString("username", null);
                mPassword = args.getString("password", null);
            } else {
                mUsername = args.get("username") != null ? args.get("username").toString() : null;
                mPassword = args.get("password") != null ? args.get("password").toString() : null;
            }
        }

        mApp = (HubApplication)getActivity().getApplication();
        mAdapter = new InvitationAdapter(getActivity());
        // Loader callbacks come back to this fragment; the loader ID is the constant so a
        // recreated fragment reattaches to the same loader.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        // Only PULL_FINISHED actions are delivered; each one carries the ID of a group whose pull
        // has completed.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mSyncBroadcastReceiver,
                        new IntentFilter("com.belvomex.hubapp.PULL_FINISHED"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Starts in the loading state with the list and empty text hidden; onLoadFinished switches
        // the loading view off and the list on.
        View view = inflater.inflate(R.layout.fragment_invitations, container, false);
        view.findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
        view.findViewById(android.R.id.list).setVisibility(View.GONE);
        view.findViewById(android.R.id.empty).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmptyView = (TextView)view.findViewById(android.R.id.empty);
        mEmptyView.setText(R.string.no_invites_found);
        setListAdapter(mAdapter);
        // The list is hidden again after the adapter is set, so it stays invisible until the first
        // load finishes.
        getListView().setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_signup_invitation, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch(item.getItemId()) {
            // The add item reports INVITE_ACCEPTED with only the password, letting the signup flow
            // continue without accepting anything.
            case R.id.menu_add:
                if(mCallback != null) {
                    mCallback.onLoginStateChange(LoginHelper.LoginState.INVITE_ACCEPTED,
                            null, mPassword, null);
                }
                break;
            default:
                consumed = false;
        }
        return consumed;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops pull-finished broadcasts from reaching a destroyed fragment.
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mSyncBroadcastReceiver);
    }

    /**
     * Shows a blocking dialog, calls the server for this single invite, then takes one of three
     * paths: group deleted, other error, or success followed by either immediate finish or
     * database seeding.
     */
    private void acceptInvitation(final Invitation invite) {
        showJoinProgressDialog();

        HubServer server;
        // Explicit credentials from the arguments are used only when both are non-empty; otherwise
        // the server is built from the device account manager.
        if(!TextUtils.isEmpty(mUsername) &&
                !TextUtils.isEmpty(mPassword)) {
            server = new HubServer(mUsername,
                    mPassword);
        }
        else {
            server = new HubServer(getActivity(),
                    AccountManager.get(getActivity()));
        }
        server.acceptInvitations(Arrays.asList(invite.getId()),
                new HubServer.HubServerCallback<List<Group>>() {
            @Override
            public void onResult(List<Group> result,
                                 Exception e) {
                if(e != null) {
                    // A deleted group removes the invite from the list as if handled, whereas any
                    // other error leaves the invite in place and only logs it.
                    if(e instanceof HubServer.HubAcceptInviteGroupDeletedException) {
                        hideProgressDialog();
                        mAdapter.remove(invite);
                        Toast.makeText(getActivity(),
                                "The group associated with that invite has been deleted.",
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Log.e(TAG, "error accepting invites: " + e.toString());
                        hideProgressDialog();
                    }
                }
                else {
                    mAdapter.remove(invite);
                    JSONObject eventProperties = new JSONObject();
                    try {
                        // Records whether the accept happened during signup, as "YES" or "NO".
                        eventProperties.put("prompted", mInSignupFlow ? "YES" : "NO");
                    } catch(JSONException e1) {
                        Log.d(TAG, e1.toString());
                    }
                    mApp.getMixPanel().track("a-mobileauth: invite accepted", eventProperties);
                    List<String> groupIds = new ArrayList<String>(result.size());
                    // we register the IDs of the new groups with the application
                    for(Group group : result) {
                        groupIds.add(group.getId());
                        mApp.addGroupId(group.getId());
                    }
                    // With delayed sync no broadcasts are awaited, so the dialog is hidden now and
                    // the receiver is dropped so stray pull-finished messages cannot hide a later
                    // dialog.
                    if(mDelaySync) {
                        hideProgressDialog();
                        LocalBroadcastManager.getInstance(getActivity())
                                .unregisterReceiver(mSyncBroadcastReceiver);
                        // Only the last remaining invite triggers the finish: in signup with a
                        // callback the activity is told, otherwise the empty text is shown.
                        if(mAdapter.getInvitationCount() == 0) {
                            if(mInSignupFlow && mCallback != null) {
                                mCallback.onLoginStateChange(
                                        LoginHelper.LoginState.INVITE_ACCEPTED,
                                        null, mPassword, null);
                            }
                            else {
                                mEmptyView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else {
                        // we set the set of groups that we are expecting.  When the pull finishes
                        // message for all of them has been received, we will know the database has
                        // been initialized
                        String username = mUsername;
                        String password = mPassword;
                        // Falls back to the current user's ID and the stored account password when
                        // either argument credential is empty.
                        if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                            username = mApp.getCurrentUserId();
                            password = AccountManager.get(getActivity())
                                    .getPassword(mApp.getCurrentUserAccount());
                        }
                        // The pending set must be filled before seeding starts so the receiver has
                        // every group to tick off; for example accepting into groups A and B needs
                        // two broadcasts before the dialog closes.
                        mPendingGroups = new HashSet<String>(groupIds);
                        mSession.seedDatabase(username, password, groupIds);
                    }
                }
            }
        });
    }

    /**
     * Completes the non-delayed accept: each broadcast removes its group from the pending set, and
     * the empty set ends the wait.
     */
    private class SyncBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(TextUtils.equals(intent.getAction(), "com.belvomex.hubapp.PULL_FINISHED")) {
                boolean done;
                // Removing a group twice or an unknown group has no effect; because the set starts
                // as an empty set, a broadcast before any accept finds it already empty and is
                // treated as done.
                synchronized(this) {
                    String groupId = intent.getStringExtra("groupId");
                    mPendingGroups.remove(groupId);
                    done = mPendingGroups.isEmpty();
                }
                // Mirrors the delayed-sync finish: hide the dialog, and once no invitations remain
                // either notify the signup callback or show the empty text.
                if(done) {
                    hideProgressDialog();
                    if(mAdapter.getInvitationCount() == 0) {
                        if(mInSignupFlow && mCallback != null) {
                            mCallback.onLoginStateChange(
                                    LoginHelper.LoginState.INVITE_ACCEPTED,
                                    null, mPassword, null);
                        }
                        else {
                            mEmptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides one invite: an already-ignored invite is only removed locally, while a fresh one is
     * first sent to the server.
     */
    private void ignoreInvitation(final Invitation invite) {
        // Only invites shown through the "show ignored" button can be ignored already, so no
        // server call is needed for them.
        if(invite.getIgnored()) {
            // this is true if we click on the "show hidden" option and then decide to hide the
            // invitation
            mAdapter.mHasIgnored = true;
            mAdapter.remove(invite);
            mAdapter.notifyDataSetChanged();
            if(mAdapter.getInvitationCount() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }
        else {
            showIgnoreProgressDialog();
            HubServer server;
            if(!TextUtils.isEmpty(mUsername) &&
                    !TextUtils.isEmpty(mPassword)) {
                server = new HubServer(mUsername,
                        mPassword);
            }
            else {
                server = new HubServer(getActivity(),
                        AccountManager.get(getActivity()));
            }
            // On both success and error the invite is removed and the show-ignored row is enabled;
            // an error is only logged and reported to Crashlytics.
            server.ignoreInvitations(Arrays.asList(invite.getId()),
                    new HubServer.HubServerCallback<List<String>>() {
                        @Override
                        public void onResult(List<String> result, Exception exception) {
                            if(exception != null) {
                                Log.e(TAG, "error ignoring invitation", exception);
                                Crashlytics.log(Log.ERROR, TAG, exception.getMessage());
                            }
                            hideProgressDialog();
                            // we will show the ignored button
                            mAdapter.mHasIgnored = true;
                            mAdapter.remove(invite);
                            mAdapter.notifyDataSetChanged();
                            if(mAdapter.getInvitationCount() == 0) {
                                mEmptyView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        }
    }

    @Override
    public AsyncTaskLoader<List<Invitation>> onCreateLoader(int id,
            Bundle args) {
        Log.d(TAG, "create loader");
        // mItems caches the last result inside the loader, so a restart delivers it without
        // another network call.
        return new AsyncTaskLoader<List<Invitation>>(getActivity()) {

            List<Invitation> mItems;

            @Override
            public List<Invitation> loadInBackground() {
                AccountManager am =
                        AccountManager.get(getActivity().getApplication());
                HubServer server = new HubServer(getActivity(), am);
                try {
                    String username = mUsername;
                    String password = mPassword;
                    // Unlike the accept path, only null triggers the account fallback here, so
                    // empty argument strings are sent as they are.
                    if(username == null || password == null) {
                        Account account = mApp.getCurrentUserAccount();
                        username = account.name;
                        password = am.getPassword(account);
                    }
                    mItems = server.synchronousGetInvitations(username, password);
                } catch(Exception e) {
                    Log.e(TAG, "Error getting invitations: " + e.toString());
                }

                return mItems;
            }

            /**
             * Handles a request to start the Loader.
             */
            @Override protected void onStartLoading() {
                // Without a cached result a background load is forced; with one, the cache is
                // delivered at once and no reload happens.
                if (mItems != null) {
                    // If we currently have a result available, deliver it
                    // immediately.
                    deliverResult(mItems);
                }
                else {
                    forceLoad();
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<Invitation>> loader,
            List<Invitation> allInvites) {
        Log.d(TAG, "finish loader");
        // The adapter is rebuilt from scratch on each delivery.
        mAdapter.clear();
        List<Invitation> invites = new ArrayList<Invitation>();
        if(allInvites != null) {
            for(Invitation invite : allInvites) {
                // Server-side ignored invites are never listed here, but outside signup their
                // presence turns on the show-ignored button row.
                if(invite.getIgnored()) {
                    if(!mInSignupFlow) {
                        mAdapter.mHasIgnored = true;
                    }
                }
                // Only invites with status INVITED that are not ignored are kept; accepted ones
                // are dropped.
                if(invite.getStatus().equals("INVITED") && !invite.getIgnored()) {
                    invites.add(invite);
                }
            }
        }
        // we add all the invites we got from the server
        mAdapter.addAll(invites);
        // we also include any additional ones we have from the session
        List<com.belvomex.hubapp.auth.Invitation> userInvites = mSession.getInvitations();
        if(userInvites != null && !userInvites.isEmpty()) {
            for(com.belvomex.hubapp.auth.Invitation invite : userInvites) {
                boolean found = false;
                // Every entry in invites has status INVITED, so found is set only when a server
                // invite has the same ID as the session invite; duplicates are thus skipped.
                for(Invitation existingInvite : invites) {
                    if(existingInvite.getStatus().equals("INVITED") &&
                            !existingInvite.getId().equals(invite.getId())) {
                        continue;
                    }
                    else {
                        found = true;
                        break;
                    }
                }
                // A session-only invite is copied field by field into the server's invitation type
                // so the adapter can hold both kinds.
                if(!found) {
                    Invitation converted = new Invitation();
                    converted.setId(invite.getId());
                    converted.setGroupName(invite.getGroupName());
                    converted.setInviterName(invite.getInviterName());
                    converted.setStatus(invite.getStatus());
                    converted.setIgnored(invite.getIgnored());
                    mAdapter.add(converted);
                }
            }
        }
        // getInvitationCount ignores the button row, so the empty text appears even when only the
        // show-ignored button remains.
        if(mAdapter.getInvitationCount()  == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        getView().findViewById(R.id.loading_view).setVisibility(View.GONE);
        getListView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<List<Invitation>> arg0) {
        Log.d(TAG, "reset loader");
        // Clearing drops the adapter's references to the loader's data.
        mAdapter.clear();
    }

    /**
     * Rows are invitations, plus one extra trailing row for the show-ignored button when
     * mHasIgnored is set.
     */
    private class InvitationAdapter extends ArrayAdapterCompat<Invitation> {

        private static final int INVITE_TYPE = 0;
        private static final int BUTTON_TYPE = 1;
        /**
         * Written by the fragment on ignore and load, and cleared by the button row itself when
         * pressed.
         */
        private boolean mHasIgnored;
        private Context mContext;

        public InvitationAdapter(Context context) {
            super(context, R.layout.open_invitation,
                    R.id.invite_details);
            mContext = context;
        }

        @Override
        public int getCount() {
            // we add a row for the view ignored invitations button
            return mHasIgnored ? super.getCount() + 1 : super.getCount();
        }

        /**
         * The real number of invitations, without the button row.
         */
        public int getInvitationCount() {
            return super.getCount();
        }

        /**
         * With three invitations and mHasIgnored set, getCount is 4 and position 3 is the button
         * row; all other positions are invitations.
         */
        @Override
        public int getItemViewType(int position) {
            // the last row will be the view ignored option
            return (mHasIgnored && position == getCount() - 1) ? BUTTON_TYPE : INVITE_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            // A new view is inflated for every row and convertView is not reused.
            if(getItemViewType(position) == BUTTON_TYPE) {
                row = getButtonView(convertView, parent);
            }
            else {
                row = LayoutInflater.from(getActivity())
                    .inflate(R.layout.open_invitation, parent, false);
                final Invitation invite = getItem(position);
                // Accepted invites stay in the data but their rows are hidden.
                if(invite.getStatus().equals("ACCEPTED")) {
                    row.setVisibility(View.GONE);
                }

                TextView text1 = (TextView) row.findViewById(R.id.invite_details);
                String viewText = mContext.getString(R.string.pending_invite_format,
                        invite.getInviterName(),
                        invite.getGroupName());
                text1.setText(viewText);

                Button acceptButton = (Button)row.findViewById(R.id.accept_button);
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        acceptInvitation(invite);
                    }
                });
                Button ignoreButton = (Button)row.findViewById(R.id.ignore_button);
                    // During signup invites can only be accepted, so the ignore button is removed
                    // from the row.
                    if(mInSignupFlow) {
                        ignoreButton.setVisibility(View.GONE);
                    }
                    else {
                        ignoreButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ignoreInvitation(invite);
                                }
                            });
                }
            }
            return row;
        }

        /**
         * Builds the show-ignored row, whose click refetches invitations including ignored ones
         * and appends those not yet listed.
         */
        private View getButtonView(View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(
                    getActivity())
                    .inflate(R.layout.manage_invites_show_ignored, parent,
                            false);
            view.findViewById(R.id.view_ignored_button)
                .setOnClickListener(new View.OnClickListener() {
                   @Override
                    public void onClick(View v) {
                       // Clearing the flag first removes the button row, so the counts in the loop
                       // below cover invitations only.
                       mHasIgnored = false;
                      // we set that there are no ignored invitations and then fetch
                       // the invitations, retrieving the invitations we don't show by default
                       AccountManager accountManager =
                               AccountManager.get(
                                       getActivity().getApplication());
                       HubServer server = new HubServer(getActivity(),
                                       accountManager);
                       Account account = mApp.getCurrentUserAccount();
                       server.getInvitations(account.name,
                               accountManager.getPassword(account), true,
                               new HubServer.HubServerCallback<List<Invitation>>() {
                        @Override
                        public void onResult(List<Invitation> invites, Exception exception) {
                            // A failed or empty fetch leaves the list as it is.
                            if(exception != null || invites == null) {
                                Log.e(TAG, "error getting invitations: " + exception);
                                return;
                            }
                            // Matching is by invitation ID, so invites already in the adapter are
                            // not added twice.
                            for(Invitation invitationToAdd : invites) {
                                boolean found = false;
                                for(int i = 0 ; i < mAdapter.getCount() ; ++i) {
                                    found = mAdapter.getItem(i).getId()
                                            .equals(invitationToAdd.getId());
                                    if(found) {
                                        break;
                                    }
                                }
                                if(!found) {
                                    mAdapter.add(invitationToAdd);
                                }
                            }
                        }
                    });
                       }
                   });
            return view;
        }
    }

    /**
     * Any dialog already showing is dismissed first, so at most one is tracked; it cannot be
     * cancelled by the user and is closed only by hideProgressDialog.
     */
    private void showJoinProgressDialog() {
        hideProgressDialog();
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(R.string.accepting_invites_progress_title);
        mProgressDialog.setMessage(getText(R.string.accepting_invites_progress_message));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Same as the join dialog apart from the message, and shares its title.
     */
    private void showIgnoreProgressDialog() {
        hideProgressDialog();
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(R.string.accepting_invites_progress_title);
        mProgressDialog.setMessage(getText(R.string.ignoring_invites_progress_message));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Nulling the field makes repeated calls harmless, which matters because both the accept
     * callback and the receiver may call this.
     */
    private void hideProgressDialog() {
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
