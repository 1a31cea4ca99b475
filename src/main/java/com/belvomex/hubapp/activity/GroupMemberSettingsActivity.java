package com.belvomex.hubapp.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.belvomex.hubapp.Constants;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.group.GroupMember;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import javax.inject.Inject;

/**
 * Settings of one member of a group, opened by the group's creator from GroupSettingsActivity.
 * Removing the member returns RESULT_OK with the member's id under EXTRA_DELETED_USER_ID.
 */
public class GroupMemberSettingsActivity extends BasePreferenceActivity {

    private static final String TAG = "GroupMemberSettings";

    public static final String EXTRA_DELETED_USER_ID = "DELETED_USER_ID";

    private static final String REMOVE_KEY = "REMOVE";

    @Inject Session mSession;

    private String mUserId;
    private String mGroupId;
    private ProgressDialog mProgressDialog;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserId = getIntent().getStringExtra(Constants.ITEM_ID);
        mGroupId = getIntent().getStringExtra(Constants.GROUP_ID);
        Group group = mSession.getGroup(mGroupId);
        GroupMember member = group == null ? null : group.getGroupMember(mUserId);
        if (member == null) {
            Toast.makeText(this, R.string.settings_member_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        getSupportActionBar().setTitle(member.fullName);
        getSupportActionBar().setSubtitle(group.getName());

        addPreferencesFromResource(R.xml.group_member_settings);
        final String name = member.fullName;
        findPreference(REMOVE_KEY).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(GroupMemberSettingsActivity.this)
                        .setTitle(R.string.settings_remove_member)
                        .setMessage(getString(R.string.settings_remove_member_confirm, name))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                removeMember();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            }
        });
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The server removes the member; this screen then hands the id back so the caller can drop
     * the member from its list before the group's data catches up.
     */
    private void removeMember() {
        mProgressDialog = ProgressDialog.show(this, getString(R.string.settings_remove_member),
                getString(R.string.settings_removing_member), true, false);
        new HubServer(this).removeUserFromGroup(mUserId, mGroupId, new HubServer.HubServerCallback<Void>() {
            @Override public void onResult(Void result, Exception e) {
                mProgressDialog.dismiss();
                if (e != null) {
                    Log.e(TAG, "couldn't remove member " + mUserId, e);
                    Crouton.showText(GroupMemberSettingsActivity.this, R.string.settings_remove_member_failed, Style.ALERT);
                } else {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_DELETED_USER_ID, mUserId);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
    }
}
