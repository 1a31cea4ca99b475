/*
 * Hosts the pending-invite settings screen. The static getIntent builds a launch intent carrying a
 * group id and an invite id, and onCreate reads both extras back to build a
 * PendingInvitePreferenceFragment that fills the content view. The home (up) button navigates to
 * the declared parent activity, passing the group id along.
 */
package com.belvomex.hubapp.app.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.view.MenuItem;
import com.belvomex.hubapp.activity.BasePreferenceActivity;

public class PendingInvitePreferenceActivity extends BasePreferenceActivity {
    private static final String EXTRA_GROUP_ID = "com.belvomex.hubapp.groupId";
    private static final String EXTRA_INVITE_ID = "com.belvomex.hubapp.inviteId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String groupId = getIntent().getStringExtra(EXTRA_GROUP_ID);
        String inviteId = getIntent().getStringExtra(EXTRA_INVITE_ID);
        PreferenceFragment fragment = PendingInvitePreferenceFragment.withArgs(groupId, inviteId);
        // replace on android.R.id.content makes the fragment fill the window, and it runs on every
        // create, so a recreated activity gets a fresh fragment in the same container.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == android.R.id.home) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // The group id is forwarded under a separate key, not EXTRA_GROUP_ID, so the parent
            // screen must read that key.
            upIntent.putExtra("com.belvomex.hub.item.Id", getIntent().getStringExtra(EXTRA_GROUP_ID));
            NavUtils.navigateUpTo(this, upIntent);
            result = true;
        } else {
            // Other items go to the base class, whose result is returned unchanged.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public static Intent getIntent(Context context, String groupId, String inviteId) {
        Intent intent = new Intent(context, PendingInvitePreferenceActivity.class);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_INVITE_ID, inviteId);
        return intent;
    }
}
