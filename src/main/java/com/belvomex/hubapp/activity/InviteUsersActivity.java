/*
 * Invite flow with two steps in one fragment container: ContactPickerFragment, then
 * AddMembersFragment pushed on the back stack. Both steps share an activity-owned adapter of draft
 * invitations, which onContactsSelected fills from the picker's selection. onSaveInstanceState
 * stores the drafts as a parcelable array. On recreation they are reloaded into a new adapter and
 * handed to a restored AddMembersFragment. onInvitationsSent returns RESULT_OK to the caller and
 * closes.
 */
package com.belvomex.hubapp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.adapter.NewInvitationAdapter;
import com.belvomex.hubapp.fragment.AddMembersFragment;
import com.belvomex.hubapp.fragment.ContactPickerFragment;

import java.util.Collection;

public class InviteUsersActivity extends BaseFragmentActivity implements ContactPickerFragment.Listener, AddMembersFragment.Listener {
    private static final String TAG = "InviteUsersActivity";

    public static final String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";
    public static final String EXTRA_GROUP_NAME = "EXTRA_GROUP_NAME";
    private static final String STATE_DRAFTS = "drafts";

    private NewInvitationAdapter mNewInvitationAdapter;
    private String mGroupId;
    private String mGroupName;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGroupId = getIntent().getStringExtra(EXTRA_GROUP_ID);
        mGroupName = getIntent().getStringExtra(EXTRA_GROUP_NAME);
        // The adapter is rebuilt on every creation and is not kept by the fragments, so the
        // restore branch below must refill it and attach it again.
        mNewInvitationAdapter = new NewInvitationAdapter(this);

        setContentView(R.layout.activity_authentication);

        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ContactPickerFragment contactPicker = new ContactPickerFragment();
            Bundle args = new Bundle();
            // The picker reads the group id under "groupId", while AddMembersFragment receives it
            // under a different key in onContactsSelected.
            args.putString("groupId", mGroupId);
            contactPicker.setArguments(args);
            // Only on first creation; after recreation the restored fragment and back stack are kept.
            ft.replace(R.id.active_fragment, contactPicker);
            ft.commit();
        } else {
            // A restored add-members step gets its drafts back, as onContactsSelected gave them.
            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.active_fragment);
            if (restored instanceof AddMembersFragment) {
                // The array is always written by onSaveInstanceState, even when empty, so it
                // exists whenever this state came from there. Every element was stored as a
                // DraftInvitation, which makes the cast hold.
                for (Parcelable draft : savedInstanceState.getParcelableArray(STATE_DRAFTS)) {
                    mNewInvitationAdapter.add((NewInvitationAdapter.DraftInvitation) draft);
                }
                ((AddMembersFragment) restored).setAdapter(mNewInvitationAdapter);
            }
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The array is sized to the adapter's count, so an empty adapter saves a zero-length array
        // and the restore loop then runs zero times.
        NewInvitationAdapter.DraftInvitation[] drafts =
                new NewInvitationAdapter.DraftInvitation[mNewInvitationAdapter.getCount()];
        for (int i = 0; i < drafts.length; i++) {
            drafts[i] = mNewInvitationAdapter.getItem(i);
        }
        outState.putParcelableArray(STATE_DRAFTS, drafts);
    }

    @Override public void onContactsSelected(Collection<NewInvitationAdapter.DraftInvitation> invitations) {
        // Clearing first means that picking contacts again after going back replaces the drafts
        // instead of adding to them.
        mNewInvitationAdapter.clear();
        mNewInvitationAdapter.addAll(invitations);
        AddMembersFragment addMembersFragment = new AddMembersFragment();
        addMembersFragment.setAdapter(mNewInvitationAdapter);

        Bundle args = new Bundle();
        args.putString("com.belvomex.hub.GROUP_ID", mGroupId);
        args.putString("groupName", mGroupName);
        addMembersFragment.setArguments(args);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.active_fragment, addMembersFragment);
        // Pushing this step on the back stack lets Back return to the contact picker.
        ft.addToBackStack(null);
        try {
            // This commit still runs after the state has been saved, at the risk of losing the
            // transaction. Any IllegalStateException it throws is logged to Crashlytics instead of
            // crashing the app.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ex) {
            Crashlytics.log(Log.ERROR, TAG, ex.getMessage());
        }
    }

    @Override public void onInvitationsSent() {
        // GroupSettingsActivity starts this screen with INTENT_INVITE_REQUEST and passes the
        // result to super. Its member list is refreshed by onResume rather than by this result.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
