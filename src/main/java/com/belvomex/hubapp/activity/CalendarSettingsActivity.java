package com.belvomex.hubapp.activity;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.settings.CalendarSettingsFragment;

/**
 * Calendar settings (default reminder, calendars shown, sync calendar, first day of the week),
 * opened from the settings screen.
 */
public class CalendarSettingsActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.pref_title_calendar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // CalendarSettingsFragment is a framework PreferenceFragment, so it goes through the
        // framework fragment manager; its calendar loader uses this activity's support one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new CalendarSettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
