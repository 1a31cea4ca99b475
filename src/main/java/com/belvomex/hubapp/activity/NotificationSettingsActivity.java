package com.belvomex.hubapp.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.Window;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.dao.UserPreferences;

import javax.inject.Inject;

public class NotificationSettingsActivity extends BasePreferenceActivity {

    private static final String TAG = NotificationSettingsActivity.class.getSimpleName();

    private static final String POST_KEY = "receivePostNotifications";

    private static final String EVENT_KEY = "receiveEventNotifications";

    private static final String COMPLETED_TASK_KEY = "receiveCompletedTaskNotifications";

    private static final String NEW_TASK_KEY = "receiveNewTaskNotifications";

    private static final String ALL_TASK_KEY = "receiveAllTaskNotifications";

    SwitchPreference mReceivePostNotifications;

    SwitchPreference mReceiveEventNotifications;

    SwitchPreference mReceiveCompletedTaskNotifications;

    SwitchPreference mReceiveNewTaskNotifications;

    SwitchPreference mReceiveAllTaskNotifications;

    // Obtained from the activity's intent, this is the ID of the group for which these prefs will apply
    String mGroupId;

    // Reference to the preference screen actual
    PreferenceScreen mScreen;

    // Server facing work
    HubServer mServer;

    // The most current copy of user prefs retrieved from the server
    UserPreferences mServerPrefs;

    // For saving local prefs (such as notification on/off)
    @Inject
    SharedPreferences mLocalPrefs;

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this precedes
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // Setup action bar
        getSupportActionBar().setTitle(getString(R.string.notifications_title));

        // Load up 'em up
        addPreferencesFromResource(R.xml.notification_settings);

        // Get group id and instantiate server stuff
        mGroupId = getIntent().getStringExtra("com.belvomex.hub.GROUP_ID");
        // mGroupId must be set before bindSwitch runs, because it forms part of every local key.
        mServer = new HubServer(this);

        // Find the screen that contains the prefs so we can show and hide them
        mScreen = (PreferenceScreen) findPreference("screen");

        // Find the remaining prefs
        mReceivePostNotifications = (SwitchPreference) findPreference(POST_KEY);
        mReceiveEventNotifications = (SwitchPreference) findPreference(EVENT_KEY);
        mReceiveNewTaskNotifications = (SwitchPreference) findPreference(NEW_TASK_KEY);
        mReceiveCompletedTaskNotifications = (SwitchPreference) findPreference(COMPLETED_TASK_KEY);
        mReceiveAllTaskNotifications = (SwitchPreference) findPreference(ALL_TASK_KEY);

        // Keep them updated with changes from the user and load them with local prefs
        bindSwitch(mReceivePostNotifications, true);
        bindSwitch(mReceiveEventNotifications, true);
        bindSwitch(mReceiveNewTaskNotifications, true);
        bindSwitch(mReceiveCompletedTaskNotifications, true);
        // Only the All Task switch is off by default. The other four default to on.
        bindSwitch(mReceiveAllTaskNotifications, false);

        // Adjust for All Task option
        showHideTaskPrefs(mReceiveAllTaskNotifications.isChecked());
    }

    /**
     * Gets the specified switch bound up with the device-specific notification prefs
     * 
     * @param view
     * The switch
     * @param onByDefault
     * Whether this type of notification should be turned on by default
     */
    private void bindSwitch(SwitchPreference view, boolean onByDefault) {
        // Keys are scoped per group, so the same switch holds a separate value for each group.
        String key = getDevicePrefKey(view.getKey());

        view.setChecked(mLocalPrefs.getBoolean(key, onByDefault));
        view.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean enabled = ((Boolean) newValue);

                // The group-scoped local value is written before returning. apply() writes to disk
                // asynchronously.
                mLocalPrefs.edit().putBoolean(key, enabled).apply();

                // This is an identity check: only the All Task switch changes which switches are
                // shown.
                if (view == mReceiveAllTaskNotifications) {
                    showHideTaskPrefs(enabled);
                }

                // Returning true lets the switch take the new value.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads on resume until a server load succeeds, overwriting the switches with server
        // values. setChecked does not call the change listener, so those values are not copied
        // into the group-scoped local keys.
        if (mServerPrefs == null) {
            loadPrefsFromServer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsent changes reach the server only when the activity is destroyed.
        savePrefs();
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    /**
     * Retrives the latest user prefs from the server and adjusts the UI to show them
     */
    private void loadPrefsFromServer() {
        setProgressBarIndeterminateVisibility(true);

        mServer.getPreferencesAsync(mGroupId, new HubServer.HubServerCallback<UserPreferences>() {
            @Override
            public void onResult(UserPreferences prefs, Exception error) {
                // On error mServerPrefs keeps its previous value, which is null if no load has
                // succeeded.
                if (error != null) {
                    Log.e(TAG, "Couldn't get user prefs: " + error);
                } else {
                    mServerPrefs = prefs;
                    setPrefs(prefs);
                }

                setProgressBarIndeterminateVisibility(false);
            }
        });
    }

    /**
     * Sets the given user prefs into the UI controls for display
     */
    @SuppressLint("NewApi")
    private void setPrefs(UserPreferences prefs) {
        // Each switch is set only when it differs from the server value.
        if (prefs.getReceivePostNotifications() != mReceivePostNotifications.isChecked()) {
            mReceivePostNotifications.setChecked(prefs.getReceivePostNotifications());
        }

        if (prefs.getReceiveEventNotifications() != mReceiveEventNotifications.isChecked()) {
            mReceiveEventNotifications.setChecked(prefs.getReceiveEventNotifications());
        }

        if (prefs.getReceiveNewTaskNotifications() != mReceiveNewTaskNotifications.isChecked()) {
            mReceiveNewTaskNotifications.setChecked(prefs.getReceiveNewTaskNotifications());
        }

        if (prefs.getReceiveCompletedTaskNotifications() != mReceiveCompletedTaskNotifications
                .isChecked()) {
            mReceiveCompletedTaskNotifications.setChecked(prefs.getReceiveCompletedTaskNotifications());
        }

        if (prefs.getReceiveAllTaskNotifications() != mReceiveAllTaskNotifications.isChecked()) {
            mReceiveAllTaskNotifications.setChecked(prefs.getReceiveAllTaskNotifications());
        }

        showHideTaskPrefs(prefs.getReceiveAllTaskNotifications());
    }

    /**
     * Calls off to update the server with new user settings
     */
    private void savePrefs() {
        // Stays null until a server load succeeds. Until then nothing is sent, and local toggles
        // stay only on the device.
        if (mServerPrefs != null) {
            // Grab the current state of toggles and see if they're different than the server's version - only update if necessary
            boolean needsUpdate = false;

            if (mServerPrefs.getReceivePostNotifications() != mReceivePostNotifications
                    .isChecked()) {
                needsUpdate = true;
                mServerPrefs.setReceivePostNotifications(mReceivePostNotifications.isChecked());
            }

            if (mServerPrefs.getReceiveEventNotifications() != mReceiveEventNotifications
                    .isChecked()) {
                needsUpdate = true;
                mServerPrefs.setReceiveEventNotifications(mReceiveEventNotifications.isChecked());
            }

            if (mServerPrefs.getReceiveNewTaskNotifications() != mReceiveNewTaskNotifications
                    .isChecked()) {
                needsUpdate = true;
                mServerPrefs.setReceiveNewTaskNotifications(mReceiveNewTaskNotifications.isChecked());
            }

            if (mServerPrefs.getReceiveCompletedTaskNotifications() != mReceiveCompletedTaskNotifications
                    .isChecked()) {
                needsUpdate = true;
                mServerPrefs.setReceiveCompletedTaskNotifications(mReceiveCompletedTaskNotifications
                        .isChecked());
            }

            if (mServerPrefs.getReceiveAllTaskNotifications() != mReceiveAllTaskNotifications
                    .isChecked()) {
                needsUpdate = true;
                mServerPrefs.setReceiveAllTaskNotifications(mReceiveAllTaskNotifications.isChecked());
            }

            // Update away if necessary
            if (needsUpdate) {
                // The update runs on its own thread, since network calls are not allowed on the
                // main thread. Failures are only logged.
                Thread task = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mServer.updatePreferences(mServerPrefs);
                        } catch (Exception e) {
                            Log.e(TAG, "Couldn't update prefs: " + e);
                        }
                    }
                });

                task.start();
            }
        }
    }

    /**
     * According to the new "All Task" setting, show/hide Completed and New Task prefs
     * 
     * @param allTasksEnabled
     * TRUE if all task notifications enabled, false if not
     */
    private void showHideTaskPrefs(boolean allTasksEnabled) {
        // Called from onCreate, from each server load and from each All Task toggle. It can
        // therefore remove a switch already removed, or add one already shown.
        if (allTasksEnabled) {
            mScreen.removePreference(mReceiveNewTaskNotifications);
            mScreen.removePreference(mReceiveCompletedTaskNotifications);
        } else {
            mScreen.addPreference(mReceiveNewTaskNotifications);
            mScreen.addPreference(mReceiveCompletedTaskNotifications);
        }
    }

    /**
     * Constructs a device-specific user preference key for use with the local prefs file
     * 
     * @param rawKey
     * The raw pref key
     * @return The key
     */
    private String getDevicePrefKey(String rawKey) {
        StringBuilder sb = new StringBuilder();
        // For example, key "receivePostNotifications" and group "g1" give
        // "receivePostNotifications/g1". A null group id gives "receivePostNotifications/null".
        sb.append(rawKey).append("/").append(mGroupId);
        return sb.toString();
    }
}
