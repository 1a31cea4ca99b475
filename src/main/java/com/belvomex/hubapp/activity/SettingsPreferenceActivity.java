/*
 * Settings screen built from the settings XML resource, with entries that open the profile,
 * calendar, help and hub screens, send feedback e-mail, or hand an upgrade request back to the
 * calling activity. onCreate wires the fixed entries once, while onResume rebuilds the hub list on
 * every return so it reflects the current Session groups. Feedback is tracked twice: on click, and
 * again in onActivityResult when the send request comes back with RESULT_OK. The injected Session
 * and UpgradePolicy must be set before onCreate and onResume read them.
 */
package com.belvomex.hubapp.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.app.settings.ProfileActivity;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.payment.UpgradePolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

public class SettingsPreferenceActivity extends BasePreferenceActivity {

    /**
     * Result extra the caller reads; it is set to true only when the user taps the upgrade entry.
     */
    public static final String EXTRA_UPGRADE = "upgrade";
    /**
     * These keys must match preference keys in R.xml.settings, since findPreference returns null
     * for an unknown key and the chained calls below would throw.
     */
    private static final String PROFILE_KEY = "PROFILE";
    private static final String UPGRADE_KEY = "UPGRADE";
    private static final String CALENDAR_KEY = "CALENDAR";
    private static final String FEEDBACK_KEY = "FEEDBACK";
    private static final String HELP_KEY = "HELP";
    private static final String MANAGE_HUBS_KEY = "MANAGE_HUBS";
    /**
     * Request code that onActivityResult matches to recognise the feedback e-mail result.
     */
    private static final int INTENT_SEND_FEEDBACK_REQUEST = 23986;
    @Inject
    Session mSession;
    /**
     * Set in onCreate and used for analytics by the feedback click and by onActivityResult.
     */
    private HubApplication mApp;
    @Inject
    UpgradePolicy mUpgradePolicy;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mApp = ((HubApplication) getApplication());

        addPreferencesFromResource(R.xml.settings);

        findPreference(PROFILE_KEY).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsPreferenceActivity.this, ProfileActivity.class);
                startActivity(intent);
                return true;
            }
        });

        // When an upgrade is promoted, tapping the entry closes this screen with a result.
        // Otherwise the entry is only retitled and gets no click listener.
        if (mUpgradePolicy.shouldPromoteUpgrade()) {
            findPreference(UPGRADE_KEY).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent data = new Intent();
                    data.putExtra(EXTRA_UPGRADE, true);
                    // The result must be set before finish() so the caller receives it.
                    setResult(RESULT_OK, data);
                    finish();
                    return true;
                }
            });
        } else {
            findPreference(UPGRADE_KEY).setTitle("Upgraded");
        }

        findPreference(CALENDAR_KEY).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsPreferenceActivity.this, CalendarSettingsActivity.class);
                startActivity(intent);
                return true;
            }
        });

        findPreference(FEEDBACK_KEY).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The click is tracked before launching, so it counts even when no e-mail client
                // is installed.
                mApp.getMixPanel().track("a-feedback: clicked", null);

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The RFC 822 message type limits the handlers to e-mail apps.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback+a@app.example"});
                try {
                    startActivityForResult(emailIntent, INTENT_SEND_FEEDBACK_REQUEST);
                } catch (ActivityNotFoundException ex) {
                    // No e-mail client installed; nothing to do.
                }

                return true;
            }
        });

        findPreference(HELP_KEY).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsPreferenceActivity.this, HelpActivity.class);
                startActivity(intent);
                return true;
            }
        });

        getSupportActionBar().setTitle(R.string.settings_settings);
    }

    @Override
    protected void onResume() {
        super.onResume();

        PreferenceCategory hubCategory = (PreferenceCategory) findPreference(MANAGE_HUBS_KEY);
        // onResume runs on every return to this screen, so the category is cleared first; without
        // this, hub entries would be duplicated each time.
        hubCategory.removeAll();

        // Sorting works on a copy, so the session's own group list keeps its order.
        List<Group> allGroups = new ArrayList<Group>(mSession.getGroups());
        Collections.sort(allGroups, new Comparator<Group>() {
            @Override public int compare(Group lhs, Group rhs) {
                // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because
                // uppercase letters have lower code points.
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        // The final loop variable is captured by the listener, so each entry opens settings for
        // its own group id.
        for (final Group group : allGroups) {
            Preference groupPref = new Preference(this);
            groupPref.setTitle(group.getName());
            groupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(SettingsPreferenceActivity.this, GroupSettingsActivity.class);
                    intent.putExtra("com.belvomex.hub.item.Id", group.getId());
                    startActivity(intent);
                    return true;
                }
            });
            hubCategory.addPreference(groupPref);
        }

        // Added after the loop, so the create entry always comes last; with no groups it is the
        // only entry.
        Preference createHubPref = new Preference(this);
        createHubPref.setTitle(R.string.settings_create_hub);
        createHubPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsPreferenceActivity.this, AddGroupActivity.class);
                startActivity(intent);
                return true;
            }
        });
        hubCategory.addPreference(createHubPref);
    }

    @Override public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // After navigating up, finish() also closes this activity.
                NavUtils.navigateUpFromSameTask(this);
                finish();
                handled = true;
                break;

            default:
                // Any other menu item is passed to the superclass, which decides whether it was
                // handled.
                handled = super.onMenuItemSelected(featureId, item);
                break;
        }
        return handled;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored here, and a feedback result counts as sent
        // only when it is RESULT_OK.
        if (requestCode == INTENT_SEND_FEEDBACK_REQUEST) {
            if (resultCode == RESULT_OK) {
                mApp.getMixPanel().track("a-feedback: sent", null);
            }
        }
    }
}
