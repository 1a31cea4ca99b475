/*
 * Builds the calendar settings screen from an XML preference resource and fills its lists at
 * runtime. onCreate sets the first-day-of-week choices and starts a loader that queries the
 * device's calendars. When rows arrive, onLoadFinished lists every calendar for display, offers
 * writable ones plus a "no sync" option for syncing, and selects the stored sync id. While
 * resumed, the fragment listens for preference changes: it refreshes summaries, and a new sync
 * calendar starts a background task that switches every group's calendar and then stores the id.
 */
package com.belvomex.hubapp.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.calendar.HubCalendar;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment for showing/managing calendar settings.
 */
public class CalendarSettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Value of the "no sync calendar" option, which is always appended last to the sync list; it
     * parses to -1, matching the stored id's default.
     */
    private static final String NO_SYNC_CALENDAR_VALUE = "-1";

    private ListPreference mDefaultReminderPref;
    private MultiSelectListPreference mDisplayCalendarsPref;
    private ListPreference mSyncCalendarPref;
    private ListPreference mFirstDayPref;

    private SharedPreferences mPreferences;
    /**
     * Indexed directly by Calendar weekday constants (SUNDAY is 1 to SATURDAY 7), since
     * getWeekdays returns eight slots with index 0 unused.
     */
    private String[] mWeekdayNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.calendar_settings);

        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
        mWeekdayNames = dateFormatSymbols.getWeekdays();

        HubApplication application = (HubApplication) getActivity().getApplication();
        mPreferences = application.getPreferences();

        mDefaultReminderPref = (ListPreference) findPreference(
                getResources().getString(R.string.pref_default_reminder_key));

        mDisplayCalendarsPref = (MultiSelectListPreference) findPreference(
                getResources().getString(R.string.pref_display_calendars_key));

        mSyncCalendarPref = (ListPreference) findPreference(
                getResources().getString(R.string.pref_sync_calendar_key));

        mFirstDayPref = (ListPreference) findPreference(
                getString(R.string.pref_first_day_of_week));

        // Entries and values are parallel arrays: entry i is the localized name of the weekday
        // whose Calendar constant, as a string, is value i, e.g. "2" pairs with Monday.
        mFirstDayPref.setEntries(new String[] {
                mWeekdayNames[Calendar.SATURDAY],
                mWeekdayNames[Calendar.SUNDAY],
                mWeekdayNames[Calendar.MONDAY]});
        mFirstDayPref.setEntryValues(new String[] {
                Integer.toString(Calendar.SATURDAY),
                Integer.toString(Calendar.SUNDAY),
                Integer.toString(Calendar.MONDAY)});

        String firstDayValue = mPreferences.getString(
                getString(R.string.pref_first_day_of_week), null);

        int firstDayInt;
        // With nothing stored, the locale's first day is used; a locale starting on Sunday gives
        // 1, so value "1" and the Sunday summary.
        if (TextUtils.isEmpty(firstDayValue)) {
            firstDayInt = Calendar.getInstance().getFirstDayOfWeek();
            firstDayValue = Integer.toString(firstDayInt);
        } else {
            firstDayInt = Integer.valueOf(firstDayValue);
        }
        mFirstDayPref.setValue(firstDayValue);
        // The summary is looked up by weekday number, so a stored value outside 1 to 7 would index
        // past the names array.
        mFirstDayPref.setSummary(mWeekdayNames[firstDayInt]);

        ((FragmentActivity) getActivity()).getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Force default reminder summary to show current selection
        updateDefaultReminderSummary();

        // Registration here and removal in onPause mean changes are handled only while the
        // fragment is resumed.
        if (mPreferences != null) {
            mPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mPreferences != null) {
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Shows the label of the current choice by finding its index among the entry values; e.g. a
     * value at index 2 shows entries[2]. With missing arrays, an empty value or no match, the
     * summary stays as it was.
     */
    private void updateDefaultReminderSummary() {
        CharSequence[] entries = mDefaultReminderPref.getEntries();
        CharSequence[] entryValues = mDefaultReminderPref.getEntryValues();
        String currentValue = mDefaultReminderPref.getValue();

        if (entries == null || entryValues == null || TextUtils.isEmpty(currentValue)) {
            return;
        }

        for (int i = 0; i < entryValues.length; i++) {
            if (currentValue.equals(entryValues[i])) {
                mDefaultReminderPref.setSummary(entries[i]);
                break;
            }
        }
    }

    private void changeSyncCalendar() {
        // The stored id lives under this literal key as an int, with -1 meaning no sync calendar;
        // onLoadFinished reads the same key.
        long currentSyncId = mPreferences.getInt("com.belvomex.hub.Constants.SYNC_CALENDAR_ID", -1);
        // The "no sync" option's value parses to -1, so choosing it when nothing is stored changes
        // nothing.
        final long newSyncId = Long.valueOf(mSyncCalendarPref.getValue());

        // Reselecting the current calendar skips the dialog and the task entirely.
        if (currentSyncId != newSyncId) {

            // The dialog is shown on the main thread before the task starts and is dismissed in
            // onPostExecute.
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getResources().getString(R.string.settings_updating_calendar));
            progressDialog.show();

            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // If the fragment has been detached by the time the task runs, no group is
                    // switched and the stored id is left unchanged.
                    Activity activity = getActivity();

                    if (activity != null) {
                        HubApplication application = (HubApplication) activity.getApplication();
                        Set<String> groupIds = application.getGroupIds();
                        // Every group's calendar is switched before the new id is written, so the
                        // stored id changes only after the loop finishes.
                        for (String groupId : groupIds) {
                            HubCalendar calendar = application.getCalendar(groupId);
                            calendar.changeSyncCalendar(newSyncId);
                        }

                        // apply updates the in-memory preferences at once and writes to disk
                        // asynchronously.
                        mPreferences.edit().putInt("com.belvomex.hub.Constants.SYNC_CALENDAR_ID",
                                (int) newSyncId).apply();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    // Runs on the main thread. Once the fragment is detached, its activity was
                    // destroyed and took the dialog's window with it, so there is nothing to dismiss.
                    if (getActivity() != null) {
                        progressDialog.dismiss();
                    }
                }
            };
            asyncTask.execute();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // The key is matched against each managed preference's key; changes to any other key are
        // ignored.
        if (key.equals(mDefaultReminderPref.getKey())) {
            updateDefaultReminderSummary();
        } else if (key.equals(mSyncCalendarPref.getKey())) {
            changeSyncCalendar();
        } else if (key.equals(mFirstDayPref.getKey())) {
            String firstDayValue = sharedPreferences.getString(key, null);

            // An empty or removed value leaves the previous summary in place; otherwise e.g. "7"
            // shows the name at mWeekdayNames[7].
            if (!TextUtils.isEmpty(firstDayValue)) {
                Integer firstDayInt = Integer.valueOf(firstDayValue);
                mFirstDayPref.setSummary(mWeekdayNames[firstDayInt]);
            }
        }
    }

    /**
     * The loader id is not checked; the single loader started in onCreate uses id 0. With no
     * activity, null is returned.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        if (getActivity() != null) {
            // A null selection queries every calendar, ordered by NAME.
            String calendarsSelection = null;

            String[] calendarsProjection = new String[] {
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.NAME,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.ACCOUNT_NAME,
                    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL
            };

            loader = new CursorLoader(
                    getActivity(),
                    CalendarContract.Calendars.CONTENT_URI,
                    calendarsProjection,
                    calendarsSelection,
                    null,
                    CalendarContract.Calendars.NAME);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor leaves both lists and their enabled state untouched.
        if (cursor != null) {
            List<CharSequence> syncEntries = new ArrayList<>();
            List<CharSequence> syncValues = new ArrayList<>();

            CharSequence[] entries;
            CharSequence[] values;

            try {
                // Both arrays are sized to the row count, so each row fills exactly one slot in
                // step with count.
                entries = new String[cursor.getCount()];
                values = new String[cursor.getCount()];

                int count = 0;
                while (cursor.moveToNext()) {
                    int idIndex = cursor.getColumnIndex(CalendarContract.Calendars._ID);
                    int nameIndex = cursor.getColumnIndex(CalendarContract.Calendars.NAME);
                    int displayNameIndex = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
                    int accountNameIndex = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME);
                    int accessLevelIndex = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL);

                    String id = String.valueOf(cursor.getLong(idIndex));
                    // The label falls back from display name to name to account name, then to an
                    // empty string; e.g. a null display name with name "work" gives "work".
                    String name = cursor.getString(displayNameIndex);
                    if (TextUtils.isEmpty(name)) {
                        name = cursor.getString(nameIndex);
                    }
                    if (TextUtils.isEmpty(name)) {
                        name = cursor.getString(accountNameIndex);
                    }
                    if (TextUtils.isEmpty(name)) {
                        name = "";
                    }
                    int accessLevel = cursor.getInt(accessLevelIndex);

                    entries[count] = name;
                    values[count] = id;

                    // Only root, owner, contributor and editor access count as writable; other
                    // calendars can still be displayed but are not offered for syncing.
                    boolean allowEdit = false;
                    switch (accessLevel) {
                        case CalendarContract.Calendars.CAL_ACCESS_ROOT:
                        case CalendarContract.Calendars.CAL_ACCESS_OWNER:
                        case CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR:
                        case CalendarContract.Calendars.CAL_ACCESS_EDITOR:
                            allowEdit = true;
                            break;
                        default:
                            break;
                    }

                    if (allowEdit) {
                        syncEntries.add(name);
                        syncValues.add(id);
                    }

                    count++;
                }
            } finally {
                // Resetting to before the first row lets a later delivery of the same cursor be
                // iterated again from the start.
                cursor.moveToPosition(-1);
            }

            mDisplayCalendarsPref.setEntries(entries);
            mDisplayCalendarsPref.setEntryValues(values);

            // The "no sync" option follows all writable calendars, so the sync list always has at
            // least one entry.
            syncEntries.add(getString(R.string.no_sync_calendar_option));
            syncValues.add(NO_SYNC_CALENDAR_VALUE);

            CharSequence[] syncEntriesArray = syncEntries.toArray(new CharSequence[syncEntries.size()]);
            CharSequence[] syncValuesArray = syncValues.toArray(new CharSequence[syncValues.size()]);

            mSyncCalendarPref.setEntries(syncEntriesArray);
            mSyncCalendarPref.setEntryValues(syncValuesArray);

            if (mPreferences != null) {
                String displayCalendarsKey = mDisplayCalendarsPref.getKey();
                // The stored set is copied into a new HashSet so that adding the sync id below
                // does not alter the instance the preferences returned.
                Set<String> displayCalendarIds = new HashSet<>(mPreferences.getStringSet(
                        displayCalendarsKey, new HashSet<String>()));

                int currentSyncId = mPreferences.getInt("com.belvomex.hub.Constants.SYNC_CALENDAR_ID", -1);
                // -1, the stored id's default, means no sync calendar has been chosen.
                if (currentSyncId != -1) {

                    // Set current sync calendar id
                    mSyncCalendarPref.setValue(String.valueOf(currentSyncId));

                    // Make sure sync calendar is in display list
                    if (!displayCalendarIds.contains(String.valueOf(currentSyncId))) {
                        // The sync calendar is always kept among the displayed ones; e.g. stored
                        // {"3"} with sync id 5 becomes {"3", "5"}.
                        displayCalendarIds.add(String.valueOf(currentSyncId));
                        mDisplayCalendarsPref.setValues(new HashSet<>(displayCalendarIds));
                    }
                } else {
                    // Selects the last entry of the sync list when no sync calendar is stored.
                    mSyncCalendarPref.setValue(NO_SYNC_CALENDAR_VALUE);
                }
            }

            // Both lists are enabled only after their entries and current values have been filled
            // from the cursor.
            mDisplayCalendarsPref.setEnabled(true);
            mSyncCalendarPref.setEnabled(true);
        }
    }

    /**
     * Nothing to release: the preferences hold arrays copied from the cursor, not the cursor
     * itself.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
