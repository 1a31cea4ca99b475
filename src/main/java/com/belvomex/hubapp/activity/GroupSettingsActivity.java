/*
 * Settings screen for one group, whose id comes from the launching intent and is resolved through
 * the injected Session. onCreate builds the preference list: a notifications link, then rename and
 * delete for the creator or leave for other members, and an optional cap-usage row. The member
 * list is rebuilt by showGroupMembers from onCreate and every onResume, using a background task
 * that loads members and open invitations and hides ids held in mDeletedUserIds. The static dialog
 * fragments cast their host back to this class and use its fields and private helpers. After the
 * server deletes the group or removes the user, removeLocalHub drops the group locally and
 * finishes.
 */
package com.belvomex.hubapp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.app.settings.PendingInvitePreferenceActivity;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Invitation;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.group.GroupMember;
import com.belvomex.hubapp.payment.UpgradePolicy;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * Allows the user to rename, delete or leave a group. Also displays group members and pending invites.
 */
public class GroupSettingsActivity extends BasePreferenceActivity {

    private static final String TAG = "GroupSettingsActivity";

    /**
     * These keys must match the keys of the categories and preference in R.xml.group_settings,
     * because findPreference looks them up by key.
     */
    private static final String GENERAL_KEY = "GENERAL";
    private static final String NOTIFICATIONS_KEY = "NOTIFICATIONS";
    private static final String MEMBERS_KEY = "MEMBERS";

    /**
     * Only INTENT_MEMBER_SETTINGS is checked in onActivityResult. Results for the other two codes
     * go to super, and the list refresh after them comes from onResume.
     */
    private static final int INTENT_INVITE_REQUEST = 1;

    private static final int INTENT_MEMBER_SETTINGS = 2;

    private static final int INTENT_INVITE_SETTINGS = 3;

    /**
     * Both fields are read right after super.onCreate, so they must already be injected by then.
     */
    @Inject Session mSession;
    @Inject UpgradePolicy mUpgradePolicy;

    private String mGroupId;
    private Group mGroup;
    private PreferenceCategory mMemberCategory;
    /**
     * Ids of members removed through GroupMemberSettingsActivity during this instance. The set is
     * never cleared, so those members stay hidden for the life of the activity even if a later
     * load still returns them.
     */
    private final Set<String> mDeletedUserIds = new HashSet<String>();

    private ProgressDialog mProgressDialog;
    private HubApplication mApp;
    /**
     * Kept so that a new call to showGroupMembers can cancel a load that is still running.
     */
    private AsyncTask<Void, Void, Void> mLoadMembersTask;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate. It enables the title-bar spinner that showGroupMembers turns on and off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        mApp = (HubApplication)getApplication();
        mGroupId = getIntent().getStringExtra("com.belvomex.hub.item.Id");
        mGroup = mSession.getGroup(mGroupId);
        // With no group the activity finishes inside onCreate and skips the rest of setup. Android
        // then goes straight to onDestroy without onResume, so showGroupMembers is not reached
        // while mMemberCategory is still null.
        if (mGroup == null) {
            Toast.makeText(this, R.string.settings_group_not_found, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            getSupportActionBar().setTitle(R.string.settings_hub_settings);
            getSupportActionBar().setSubtitle(mGroup.getName());

            addPreferencesFromResource(R.xml.group_settings);
            mMemberCategory = (PreferenceCategory)findPreference(MEMBERS_KEY);
            // onResume calls showGroupMembers again right after this, so the first load is
            // cancelled and replaced on first show.
            showGroupMembers();

            findPreference(NOTIFICATIONS_KEY).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {
                    Intent notificationSettings = new Intent(GroupSettingsActivity.this, NotificationSettingsActivity.class);
                    notificationSettings.putExtra("com.belvomex.hub.GROUP_ID", mGroupId);
                    startActivity(notificationSettings);
                    return true;
                }
            });

            PreferenceCategory generalCategory = (PreferenceCategory)findPreference(GENERAL_KEY);
            // TextUtils.equals treats two nulls as equal. A null creator therefore takes this
            // branch only when the current user id is also null.
            if (TextUtils.equals(mGroup.getCreatedBy(), mApp.getCurrentUserId())) {
                Preference renameGroupPreference = new Preference(this);
                renameGroupPreference.setTitle(R.string.settings_rename_group);
                renameGroupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        EditNameDialog editNameDialog = new EditNameDialog();
                        editNameDialog.show(getFragmentManager(), "fragment_edit_name");
                        return true;
                    }
                });
                generalCategory.addPreference(renameGroupPreference);

                Preference deleteGroupPreference = new Preference(this);
                deleteGroupPreference.setTitle(R.string.settings_delete_group);
                deleteGroupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        DeleteConfirmationDialog deleteConfirmationDialog = new DeleteConfirmationDialog();
                        deleteConfirmationDialog.show(getFragmentManager(), "fragment_delete_confirmation");
                        return true;
                    }
                });
                generalCategory.addPreference(deleteGroupPreference);
            } else if (mGroup.getCreatedBy() != null) {
                Preference leaveGroupPreference = new Preference(this);
                leaveGroupPreference.setTitle(R.string.settings_leave_hub);
                leaveGroupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        LeaveConfirmationDialog leaveConfirmationDialog = new LeaveConfirmationDialog();
                        leaveConfirmationDialog.show(getFragmentManager(), "fragment_leave_confirmation");
                        return true;
                    }
                });
                generalCategory.addPreference(leaveGroupPreference);
            }

            // Show cap usage info if enabled and upgrades are being promoted
            if (mApp.getPreferences().getBoolean("showCapUsageInfo", false) && mUpgradePolicy.shouldPromoteUpgrade()) {
                // The dialog's show call and this row both need mGroup, which is non-null on this
                // path. The row displays these two usages once its view is built.
                UpgradePolicy.CapUsage taskUsage = mUpgradePolicy.getTaskCapUsageForDisplay(mGroup);
                UpgradePolicy.CapUsage eventUsage = mUpgradePolicy.getEventCapUsageForDisplay(mGroup);
                CapUsagePreference capUsagePreference = new CapUsagePreference(this);
                capUsagePreference.setTaskAndEventUsage(taskUsage, eventUsage);
                generalCategory.addPreference(capUsagePreference);
            }
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The action-bar home button closes this screen instead of navigating to a parent
            // activity.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs on first show and on every return from invite, member or invite settings, so the
        // list reflects changes. onActivityResult is delivered before onResume, so a just-set
        // mDeletedUserIds entry is honoured in this rebuild.
        showGroupMembers();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful member-settings result that carries data is handled here. Every other
        // result, including those from the invite screens, goes to super.
        if (requestCode == INTENT_MEMBER_SETTINGS && resultCode == RESULT_OK && data != null) {
            // Hides the members removed in GroupMemberSettingsActivity even if the loaded member
            // list still contains them.
            mDeletedUserIds.add(data.getStringExtra("DELETED_USER_ID"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Rebuilds the member category in a fixed order: the add-members row for the creator, then the
     * members, then the pending invites. The members and invites are added later on the UI thread,
     * once the background load finishes.
     */
    private void showGroupMembers() {
        // Clearing first lets repeated calls from onCreate and onResume rebuild the list without
        // duplicate rows.
        mMemberCategory.removeAll();

        // Both loads below run in the background, so the spinner is turned off only
        // after members and invites are both in.
        setProgressBarIndeterminateVisibility(true);

        // Computed once and captured by the load task below, where it decides whether a phone
        // number may be shown for an invite.
        final boolean isCreator = TextUtils.equals(mGroup.getCreatedBy(), mSession.getUser().getId());
        if (isCreator) {
            Preference addMembersPref = new Preference(this);
            addMembersPref.setLayoutResource(R.layout.list_item_add_member_preference);
            addMembersPref.setTitle(R.string.settings_add_members);
            addMembersPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {
                    Intent inviteIntent =
                            new Intent(GroupSettingsActivity.this, InviteUsersActivity.class);
                    inviteIntent.putExtra(InviteUsersActivity.EXTRA_GROUP_ID, mGroupId);
                    inviteIntent.putExtra(InviteUsersActivity.EXTRA_GROUP_NAME, mGroup.getName());
                    startActivityForResult(inviteIntent, INTENT_INVITE_REQUEST);
                    return true;
                }
            });
            mMemberCategory.addPreference(addMembersPref);
        }

        final String currentUserId = mSession.getUser().getId();
        if (mLoadMembersTask != null) {
            // cancel(false) does not interrupt the background work, but a cancelled AsyncTask
            // never runs onPostExecute. A superseded load therefore never adds rows to the rebuilt
            // list, and it is the newest task that turns the spinner off.
            mLoadMembersTask.cancel(false);
        }
        mLoadMembersTask = new AsyncTask<Void, Void, Void>() {
            private List<GroupMember> mUsers;
            private List<Invitation> mInvites;

            @Override protected Void doInBackground(Void... voids) {
                try {
                    // The blocking get() calls are made on the AsyncTask's background thread, so
                    // waiting on the futures does not stall the UI.
                    mUsers = mGroup.getGroupMembers().get();
                } catch (InterruptedException | ExecutionException e) {
                    Log.e(TAG, "error loading group members", e);
                    // A failed load falls back to an empty list, so onPostExecute can still
                    // iterate it; the screen then shows fewer rows and no error.
                    mUsers = Collections.emptyList();
                }
                try {
                    mInvites = mGroup.getOpenInvitations().get();
                } catch (InterruptedException | ExecutionException e) {
                    Log.e(TAG, "couldn't load invites", e);
                    mInvites = Collections.emptyList();
                }
                return null;
            }

            @Override protected void onPostExecute(Void aVoid) {
                for (final GroupMember user : mUsers) {
                    // Hides members recorded by onActivityResult. onActivityResult runs before
                    // onResume, so a member removed a moment ago is already filtered out in this
                    // rebuild.
                    if (!mDeletedUserIds.contains(user.id)) {
                        Preference pref = new Preference(GroupSettingsActivity.this);
                        pref.setTitle(user.fullName);
                        // Rows open member settings only when the current user is the creator and
                        // the row is someone else. The creator's own row, and every row seen by
                        // non-creators, has no click action.
                        if (!currentUserId.equals(user.id) && TextUtils.equals(mGroup.getCreatedBy(), currentUserId)) {
                            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override public boolean onPreferenceClick(Preference preference) {
                                    Intent memberSettingsIntent =
                                            new Intent(GroupSettingsActivity.this, GroupMemberSettingsActivity.class);
                                    memberSettingsIntent.putExtra("com.belvomex.hub.item.Id", user.id);
                                    memberSettingsIntent.putExtra("com.belvomex.hub.GROUP_ID", mGroupId);
                                    startActivityForResult(memberSettingsIntent, INTENT_MEMBER_SETTINGS);
                                    return false;
                                }
                            });
                        }
                        mMemberCategory.addPreference(pref);
                    }
                }

                for (final Invitation invite : mInvites) {
                    Preference pref = new Preference(GroupSettingsActivity.this);
                    // The title uses the first email address if there is one. Failing that, the
                    // creator alone sees the first phone number. With neither, the contact is
                    // empty and the title is just " (invite sent)". For example, an invite with no
                    // email and one phone number shows that number to the creator but a bare "
                    // (invite sent)" to everyone else.
                    String contact = invite.getEmailAddresses().isEmpty() ? "" : invite.getEmailAddresses().get(0);
                    if (TextUtils.isEmpty(contact) && !invite.getPhoneNumbers().isEmpty() && isCreator) {
                        contact = invite.getPhoneNumbers().get(0);
                    }
                    pref.setTitle(contact + " (invite sent)"); //TODO: I18N
                    if (mGroup != null && TextUtils.equals(mGroup.getCreatedBy(), currentUserId)) {
                        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent intent = PendingInvitePreferenceActivity.getIntent(GroupSettingsActivity.this, mGroupId, invite.getId());
                                startActivityForResult(intent, INTENT_INVITE_SETTINGS);
                                return false;
                            }
                        });
                    }
                    mMemberCategory.addPreference(pref);
                }

                // The spinner is turned off only here, after both members and invites have been
                // added.
                setProgressBarIndeterminateVisibility(false);
            }
        }.execute();
    }

    private void showProgressDialog() {
        showProgressDialog(R.string.title_delete_group_progress, R.string.delete_group_progress_message);
    }

    private void showLeaveHubProgressDialog() {
        showProgressDialog(R.string.leave_hub_progress_title,
                R.string.leave_hub_progress_message);
    }

    /**
     * Any open dialog is dismissed first, so the activity holds at most one progress dialog. The
     * dialog cannot be cancelled, so it stays up until a server callback calls hideProgressDialog.
     */
    private void showProgressDialog(int titleResId, int messageResId) {
        hideProgressDialog();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(titleResId);
        mProgressDialog.setMessage(getString(messageResId));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        // Nulling the field makes repeated calls harmless, because the dialog is dismissed only
        // once.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Removes the group from the app's list, moves the current group elsewhere if needed and
     * deletes the group's local database off the UI thread. It then opens NoHubsActivity when no
     * groups are left, and finishes either way.
     */
    private void removeLocalHub() {
        new AsyncTask<Void, Void, Void>(){
            @Override protected Void doInBackground(Void... voids) {
                // Read before removeGroupId, so the check below compares against the group that
                // was current before this removal.
                String currentGroupId = mApp.getCurrentGroupId();
                mApp.removeGroupId(mGroupId);
                Set<String> groupIds = mApp.getGroupIds();
                if (!groupIds.isEmpty() && mGroupId.equals(currentGroupId)) {
                    // The new current group is whichever id the set's iterator returns first. If
                    // no groups remain, the current id is left unchanged here.
                    mApp.setCurrentGroupId(groupIds.iterator().next());
                }

                try {
                    // Local databases are named "group_" plus the id, so group "abc" maps to
                    // "group_abc". A null result means there is no local copy and nothing to
                    // delete.
                    Database db = mApp.getDbServer().getExistingDatabase("group_" + mGroupId);
                    if (db != null) {
                        db.delete();
                    }
                } catch (CouchbaseLiteException ex) {
                    // A failed delete is only logged. The id has already been removed from the
                    // app's list, so the flow still continues to onPostExecute.
                    Log.w(TAG, "Error removing database " + mGroupId, ex);
                }

                return null;
            }

            @Override protected void onPostExecute(Void aVoid) {
                if (mApp.getGroupIds().isEmpty()) {
                    Intent login = new Intent(getApplicationContext(), NoHubsActivity.class);
                    // NEW_TASK is required to start an activity from the application context.
                    // CLEAR_TASK drops the existing task, so Back cannot return to screens for the
                    // removed group.
                    login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getApplicationContext().startActivity(login);
                }

                finish();
            }
        }.execute();

    }

    /**
     * A Preference for displaying monthly sync usage
     */
    public static class CapUsagePreference extends Preference {

        /**
         * View and usage values can arrive in either order. getView stores the view and
         * setTaskAndEventUsage stores the values, and each then calls maybeUpdateView, which fills
         * the label only once all three are present.
         */
        private View mView;
        private UpgradePolicy.CapUsage mTaskUsage;
        private UpgradePolicy.CapUsage mEventUsage;

        public CapUsagePreference(Context context) {
            this(context, null);
        }

        public CapUsagePreference(Context context, AttributeSet attrs) {
            super(context, attrs);
            setLayoutResource(R.layout.cap_usage_preference);
        }

        @Override public View getView(View convertView, ViewGroup parent) {
            mView = super.getView(convertView, parent);
            maybeUpdateView();
            return mView;
        }

        public void setTaskAndEventUsage(UpgradePolicy.CapUsage taskUsage, UpgradePolicy.CapUsage eventUsage) {
            mTaskUsage = taskUsage;
            mEventUsage = eventUsage;
            maybeUpdateView();
        }

        private void maybeUpdateView() {
            if (mView == null || mTaskUsage == null || mEventUsage == null) {
                return;
            }
            TextView usageLabel = (TextView)mView.findViewById(R.id.usage);

            // The format resource must take its arguments in this order: events used, event cap,
            // tasks used, task cap.
            String usage = getContext()
                    .getString(R.string.settings_monthly_sync_usage_format,
                            mEventUsage.getNumUsed(),
                            mEventUsage.getCap(),
                            mTaskUsage.getNumUsed(),
                            mTaskUsage.getCap());
            usageLabel.setText(usage);
        }
    }

    public static class LeaveConfirmationDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_leave_hub, null);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.settings_leave_hub)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            leaveHub();
                        }
                    }).setNegativeButton(android.R.string.cancel, null)
                    .setView(view)
                    .create();
        }

        /**
         * Uses the hosting activity's fields and helpers, so this dialog must be shown by
         * GroupSettingsActivity. The server callback keeps the activity reference taken at click
         * time. On failure the user stays on the screen with an alert; on success the hub is
         * removed locally and the screen closes.
         */
        private void leaveHub() {
            final GroupSettingsActivity activity = (GroupSettingsActivity)getActivity();
            activity.showLeaveHubProgressDialog();
            HubServer server = new HubServer(activity);
            // The id removed is the app's current user id, the same id onCreate compares with the
            // creator when deciding to show the leave entry.
            server.removeUserFromGroup(activity.mApp.getCurrentUserId(),
                    activity.mGroupId,
                    new HubServer.HubServerCallback<Void>() {
                        @Override public void onResult(Void result, Exception e) {
                            activity.hideProgressDialog();
                            if (e != null) {
                                Crouton.showText(activity, R.string.leave_hub_failed, Style.ALERT);
                            } else {
                                activity.removeLocalHub();
                            }
                        }
                    });
        }
    }

    public static class DeleteConfirmationDialog extends DialogFragment {

        @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_delete_group, null);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.settings_delete_group)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            deleteGroup();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setView(view)
                    .create();
        }

        /**
         * This follows the same flow as leaveHub, but uses the delete dialog texts and asks the
         * server to delete the whole group instead of removing one member.
         */
        private void deleteGroup() {
            final GroupSettingsActivity activity = (GroupSettingsActivity)getActivity();
            activity.showProgressDialog();
            HubServer server = new HubServer(activity);
            server.deleteGroup(activity.mGroupId, new HubServer.HubServerCallback<Void>() {
                @Override public void onResult(Void result, Exception e) {
                    activity.hideProgressDialog();
                    if (e != null) {
                        Crouton.showText(activity, R.string.delete_group_failed, Style.ALERT);
                    } else {
                        activity.removeLocalHub();
                    }
                }
            });
        }
    }

    /**
     * The group is renamed both from the OK button and from the keyboard's Done action. Only the
     * Done path calls dismiss itself, because the dialog buttons dismiss the dialog on their own.
     */
    public static class EditNameDialog extends DialogFragment implements TextView.OnEditorActionListener {
        private EditText mEditText;

        @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_name, null);
            mEditText = (EditText)view.findViewById(R.id.name);
            // The field is prefilled with the current name. Confirming without changes then makes
            // no server call, because renameGroup compares against this same name.
            mEditText.setText(((GroupSettingsActivity)getActivity()).mGroup.getName());
            mEditText.setOnEditorActionListener(this);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.settings_rename_group)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            renameGroup(mEditText.getText().toString());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setView(view)
                    .create();
        }

        @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (EditorInfo.IME_ACTION_DONE == actionId) {
                renameGroup(mEditText.getText().toString());
                dismiss();
                handled = true;
            }

            return handled;
        }

        /**
         * An unchanged name counts as success without contacting the server, and any exception
         * from updateGroup counts as failure and shows a toast. The comparison is exact and
         * untrimmed, so a name that differs only in spaces is still sent. On success only the
         * action-bar subtitle changes here; mGroup itself is not updated by this code.
         */
        private void renameGroup(final String name) {
            final GroupSettingsActivity activity = (GroupSettingsActivity)getActivity();
            new AsyncTask<Void, Void, Boolean>() {
                @Override protected Boolean doInBackground(Void... params) {
                    if (!name.equals(activity.mGroup.getName())) {
                        HubServer server = new HubServer(activity);
                        try {
                            server.updateGroup(activity.mGroup.getId(), name, null);
                        } catch (Exception ex) {
                            Log.e(TAG, "Couldn't update group name", ex);
                            return false;
                        }
                    }

                    return true;
                }

                @Override protected void onPostExecute(Boolean success) {
                    if (success) {
                        activity.getSupportActionBar().setSubtitle(name);
                    } else {
                        Toast.makeText(activity, R.string.settings_rename_group_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute();
        }
    }
}
