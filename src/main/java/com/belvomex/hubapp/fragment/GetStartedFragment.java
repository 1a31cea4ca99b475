package com.belvomex.hubapp.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.Session;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * Shows a "Get started" view that checks the sync state and only enables the "Get started" button
 * once all groups have been synced.
 *
 */
public class GetStartedFragment extends BaseFragment {

    private static final String TAG = "GetStartedFragment";

    private Button mButton;
    private View mLoadingText;
    private BroadcastReceiver mSyncBroadcastReceiver;
    private Listener mListener;
    private boolean mPaused;
    private String userId, password;

    @Inject
    Session mSession;

    /**
     * Listener interface for Activities that want to receive callbacks from this fragment.
     */
    public interface Listener {
        /**
         * Called when the user taps the button to start using the app.
         */
        public void onGetStartedComplete();
    }

    public GetStartedFragment() {
    }

    /**
     * Group ids still waiting for a "pull finished" broadcast. The button unlocks when the set
     * becomes empty. onCreate replaces it with the application's group ids.
     */
    private Set<String> mPendingGroups  = new HashSet<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        activity.setTitle(R.string.welcome_get_started);

        if (activity instanceof Listener) {
            mListener = (Listener)activity;
        }
    }

    /**
     * "username" and "password" are read before seeding. Either stays null if absent and is passed
     * to seedDatabase as null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            Bundle args = getArguments();
            if(args.containsKey("username")) {
                userId = args.getString("username");
            }
            if(args.containsKey("password")) {
                password = args.getString("password");
            }
        }
        // Listen for "pull finished" broadcasts so the button unlocks once every group has synced.
        Activity activity = getActivity();
        // onCreate follows onAttach, so an activity is normally present. Registration, injection
        // and seeding all sit under this one check.
        if (activity != null) {

            // The receiver is registered before seeding starts, so broadcasts sent for groups
            // seeded afterwards are received.
            mSyncBroadcastReceiver = new SyncBroadcastReceiver();
            LocalBroadcastManager.getInstance(activity).registerReceiver(
                    mSyncBroadcastReceiver,
                    new IntentFilter("com.belvomex.hubapp.PULL_FINISHED"));

            // Start tracking that sync should be happening for all groups
            HubApplication application = (HubApplication) activity.getApplication();
            // A copy, so removing entries never changes the application's collection.
            mPendingGroups  = new HashSet<>(application.getGroupIds());
            HubApplication app = (HubApplication)getActivity().getApplication();
            // Injection happens here, not in onAttach, and must precede the seedDatabase call that
            // uses mSession.
            app.inject(this);
            mSession.seedDatabase(userId, password, application.getGroupIds());
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_get_started, container, false);

        mLoadingText = view.findViewById(R.id.loading_text);
        mButton = (Button)view.findViewById(R.id.button);

        // Initialize to "Syncing" while we wait for all groups to finish
        mButton.setText(R.string.welcome_syncing);

        mButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(mListener != null) {
                    mListener.onGetStartedComplete();
                }

            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mPaused is never reset, so every later resume also unlocks the button.
        if (mPaused) {
            // After a pause, unlock the button without waiting for further sync broadcasts.

            mLoadingText.setVisibility(View.GONE);
            mButton.setVisibility(View.VISIBLE);
            mButton.setText(R.string.welcome_get_started);
            mButton.setEnabled(true);
        }
    }

    /**
     * Unregistering here matches registration in onCreate. The receiver stays active while the
     * fragment is paused.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(getActivity() != null && mSyncBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSyncBroadcastReceiver);
            mSyncBroadcastReceiver = null;
        }
    }

    /**
     * Tracks whether sync has completed for all of the pending groups. When all groups have synced,
     * the UI can be unlocked.
     */
    private class SyncBroadcastReceiver extends BroadcastReceiver {

        /**
         * A missing or unknown "groupId" removes nothing, and a repeated broadcast for the same
         * group has no further effect. With no groups at all, the first broadcast unlocks the
         * button.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean onDatabaseSeededCompleted;
            // Removal and the emptiness check are done under one lock on the receiver instance.
            synchronized(this) {
                String groupId = intent.getStringExtra("groupId");
                mPendingGroups.remove(groupId);
                onDatabaseSeededCompleted = mPendingGroups.isEmpty();
            }

            if(onDatabaseSeededCompleted) {
                mLoadingText.setVisibility(View.GONE);
                mButton.setVisibility(View.VISIBLE);
                mButton.setText(R.string.welcome_get_started);
                mButton.setEnabled(true);
            }
        }
    }
}
