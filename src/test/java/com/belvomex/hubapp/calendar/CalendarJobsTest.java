/*
 * Drives the calendar screens, reminders and device calendar sync of a member signed in with two
 * hubs, on a device whose calendar provider each test fills through DeviceCalendarProvider. setUp
 * installs the provider and then builds a SignedInHub. Each test adds hub events through
 * addHubEvent, or device calendars and events, then opens screens with the App driver. It then
 * asserts on views, the local database, the device's event rows, or the alarm and notification
 * shadows. Times come either from at(), which counts whole days from today at a given hour, or
 * from date(), which fixes an absolute local time. Helpers wait through the driver for screens,
 * dialogs and conditions, and tearDown closes the driver.
 */
package com.belvomex.hubapp.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belvomex.hubapp.Constants;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.CalendarSettingsActivity;
import com.belvomex.hubapp.activity.MainActivity;
import com.belvomex.hubapp.activity.SettingsPreferenceActivity;
import com.belvomex.hubapp.group.FeedCard;
import com.belvomex.hubapp.testing.App;
import com.belvomex.hubapp.testing.AppTestRunner;
import com.belvomex.hubapp.testing.ServerDocs;
import com.belvomex.hubapp.util.DocUtils;
import com.belvomex.hubapp.widget.CalendarView;
import com.belvomex.hubapp.widget.DateTimeInput;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Issue 7's jobs from the launcher, signed in with two hubs (stubs/server), on a device whose
 * calendar provider holds the member's own calendars.
 */
@RunWith(AppTestRunner.class)
public class CalendarJobsTest {
    /**
     * Gives each test an empty folder; the one test that uses it puts a second member's device
     * there to pull an event into.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Closed in tearDown; one settings test closes it early, because closing the app is what
     * starts the duplicate cleanup it checks.
     */
    private final App mDriver = new App();
    private SignedInHub mHub;
    private DeviceCalendarProvider mDevice;

    @Before
    public void setUp() throws Exception {
        // Installed before the hub is built; tests then add calendars and events through
        // addCalendar and addEvent, or through the content resolver.
        mDevice = DeviceCalendarProvider.install();
        // mHub.groupId is the hub the tests work in unless they switch, and groupIds.get(1) is the
        // other hub.
        mHub = new SignedInHub(mDriver, "Ann Lee", "Lees", "Lee Cousins");
    }

    @After
    public void tearDown() {
        mDriver.close();
    }

    @Test
    public void monthViewShowsTheDaysHubAndShownDeviceEventsFromTheFirstDayOfWeekSet() throws Exception {
        long work = mDevice.addCalendar("Work", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        // Both calendars get one event today, but only Work is chosen for display below, so Secret
        // must never be listed.
        long hidden = mDevice.addCalendar("Hidden", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        mDevice.addEvent(work, "Dentist", at(0, 15), at(0, 16));
        mDevice.addEvent(hidden, "Secret", at(0, 17), at(0, 18));
        // The shown calendars are stored as a set of id strings, and the first weekday as the
        // string form of Calendar.MONDAY.
        mHub.app.getPreferences().edit()
                .putStringSet(mHub.app.getString(R.string.pref_display_calendars_key), Collections.singleton(String.valueOf(work)))
                .putString(mHub.app.getString(R.string.pref_first_day_of_week), String.valueOf(Calendar.MONDAY))
                .apply();
        // Picnic at noon comes before Dentist at three, which gives the list order asserted below.
        addHubEvent("Picnic", at(0, 12), at(0, 13), null);
        // Nine o'clock on the first day of next month, so Budget is only listed after the view
        // moves on one month.
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        nextMonth.set(Calendar.DAY_OF_MONTH, 1);
        nextMonth.set(Calendar.HOUR_OF_DAY, 9);
        addHubEvent("Budget", nextMonth.getTimeInMillis(), nextMonth.getTimeInMillis() + 3600000, null);

        CalendarFragment fragment = openCalendar();
        ListView list = (ListView) fragment.getView().findViewById(R.id.events);
        // The list fills after the fragment opens, so the count is waited for; 2 is Picnic plus
        // Dentist, without Secret or Budget.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Picnic", "Dentist"), titles(list));
        GridView header = (GridView) fragment.getView().findViewById(R.id.days);
        // The header's first cell must be Monday's short name, taken from the first-day preference
        // set above.
        assertEquals(new DateFormatSymbols().getShortWeekdays()[Calendar.MONDAY], header.getAdapter().getItem(0));
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Today has events and another day of this month does not, so their indicator objects must
        // differ; on the 1st, day 2 is used, so the two days are never the same.
        assertNotSame(dot(fragment, today == 1 ? 2 : 1), dot(fragment, today));

        fragment.getView().findViewById(R.id.next).performClick();
        // After moving on one month only Budget is left, so the wait is for a count of 1.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Collections.singletonList("Budget"), titles(list));
        // Day 1 of next month holds Budget and day 2 holds nothing, so their indicators differ.
        assertNotSame(dot(fragment, 2), dot(fragment, 1));
    }

    @Test
    public void monthGridHoldsEveryDayWhereTheFirstWeekNeedsFourDays() throws Exception {
        // The default locale is saved and restored in finally, so the change cannot reach other
        // tests.
        Locale locale = Locale.getDefault();
        // In this locale weeks start on Monday and the first week needs at least four days.
        Locale.setDefault(Locale.GERMANY);
        try {
            CalendarFragment fragment = openCalendar();
            // March 2025 starts on a Saturday: five days of February, then all 31 of March
            fragment.getView().<CalendarView>findViewById(R.id.calendar).selectDate(new Date(date(2025, Calendar.MARCH, 15, 12)));
            GridView grid = (GridView) fragment.getView().findViewById(R.id.gridview);
            // Five leading days from the month before plus 31 days make 36 cells, filled out to
            // six full weeks of 7, which is 42.
            assertEquals(42, grid.getAdapter().getCount());
            // Index 35 holds the last day: 5 leading cells plus 31 days, minus one for counting
            // from zero.
            assertEquals(Integer.valueOf(31), grid.getAdapter().getItem(35));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void repeatingEventsShowTheirInstancesInAWindowStartingAfterTheSeriesDid() throws Exception {
        // Runs from 22:00 to 02:00 the next day, every week, so its first instance crosses
        // midnight.
        addHubEvent("Night", date(2024, Calendar.JANUARY, 1, 22), date(2024, Calendar.JANUARY, 2, 2), "FREQ=WEEKLY");
        addHubEvent("Club", date(2024, Calendar.JANUARY, 2, 10), date(2024, Calendar.JANUARY, 2, 11), "FREQ=MONTHLY;BYDAY=1TU");
        // the first night is still under way on the next day
        assertEquals(Collections.singleton(date(2024, Calendar.JANUARY, 1, 22)),
                starts("Night", date(2024, Calendar.JANUARY, 2, 0), date(2024, Calendar.JANUARY, 2, 23)));
        // the first Tuesday of January 2025 is the 7th
        assertEquals(Collections.singleton(date(2025, Calendar.JANUARY, 7, 10)),
                starts("Club", date(2025, Calendar.JANUARY, 3, 0), date(2025, Calendar.JANUARY, 31, 0)));
    }

    @Test
    public void addedEventWithCustomRepeatUntilIsOnItsDaysInTheFeedAndOnAnotherMembersDevice() throws Exception {
        // A second member of the hub, whose device pulls the saved event at the end of the test.
        String memberId = mHub.addMember("Bo Lee");
        CalendarFragment fragment = openCalendar();
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.menu_add);
        AddEventActivity add = mDriver.waitForScreen(AddEventActivity.class);
        // The add screen gets the calendar's selected date as its start time.
        assertEquals(fragment.getView().<CalendarView>findViewById(R.id.calendar).getSelectedDate().getTime(),
                add.getIntent().getLongExtra(AddEventActivity.EXTRA_START_TIME, 0));

        // Saving without a name puts an error on the name field and leaves the screen open.
        shadowOf(add).clickMenuItem(R.id.done);
        assertEquals(add.getString(R.string.event_no_name_error), ((EditText) add.findViewById(R.id.name)).getError());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.name)).setText("Swim");
        ((EditText) add.findViewById(R.id.location)).setText("Pool");
        ((EditText) add.findViewById(R.id.description)).setText("Bring towels");
        // custom repeat: weekly on Mondays and Wednesdays
        ((Spinner) add.findViewById(R.id.repetition)).setSelection(RecurrencePreset.CUSTOM.ordinal());
        // Lets the spinner's choice open the custom repeat dialog before that dialog is looked up
        // by its tag.
        mDriver.idle();
        DialogFragment custom = (DialogFragment) add.getSupportFragmentManager().findFragmentByTag("customRecurrence");
        ((Spinner) custom.getDialog().findViewById(R.id.frequency)).setSelection(1);
        // Each toggle is matched by its on text against the locale's short weekday names, so
        // Monday and Wednesday are checked and every other day is cleared.
        ViewGroup days = (ViewGroup) custom.getDialog().findViewById(R.id.weekdays);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < days.getChildCount(); i++) {
            ToggleButton day = (ToggleButton) days.getChildAt(i);
            day.setChecked(day.getTextOn().equals(names[Calendar.MONDAY]) || day.getTextOn().equals(names[Calendar.WEDNESDAY]));
        }
        confirm((AlertDialog) custom.getDialog());
        // repeat until two weeks from the start
        Calendar until = Calendar.getInstance();
        // Until is counted 14 days on from the start shown in the from field.
        until.setTime(((DateTimeInput) add.findViewById(R.id.from)).getDate());
        until.add(Calendar.DAY_OF_MONTH, 14);
        add.findViewById(R.id.repeat_until).performClick();
        // The repeat-end date dialog is taken as the latest dialog shown.
        RepeatEndDialog untilDialog = (RepeatEndDialog) ShadowDialog.getLatestDialog();
        untilDialog.updateDate(until.get(Calendar.YEAR), until.get(Calendar.MONTH), until.get(Calendar.DAY_OF_MONTH));
        confirm(untilDialog);
        // With a name set, saving goes through and the screen finishes.
        shadowOf(add).clickMenuItem(R.id.done);
        assertTrue(add.isFinishing());

        Event swim = findEvent("Swim");
        assertEquals("Pool", swim.getLocation());
        assertEquals("Bring towels", swim.getDescription());
        // The expected rule, with its fields in this order and UNTIL formatted by
        // RecurrencePreset.getUntil from the until date.
        assertEquals("FREQ=WEEKLY;UNTIL=" + RecurrencePreset.getUntil(until.getTime(), false)
                + ";INTERVAL=1;WKST=MO;BYDAY=MO,WE", swim.getRRule());
        // its days: the start, then two Mondays and two Wednesdays up to the until day
        Calendar dayAfter = (Calendar) until.clone();
        dayAfter.add(Calendar.DAY_OF_MONTH, 1);
        dayAfter.set(Calendar.HOUR_OF_DAY, 0);
        dayAfter.set(Calendar.MINUTE, 0);
        List<Integer> weekdays = new ArrayList<>();
        Set<Date> instances = new HashSet<>(); // an instance that runs past midnight is on both its dates
        // The window runs 14 days past until, so any instance after until would be listed and
        // would fail the check below.
        for (CalendarEvent e : calendarIndex(swim.getStartDate().getTime(), until.getTimeInMillis() + TimeUnit.DAYS.toMillis(14))) {
            Calendar day = Calendar.getInstance();
            day.setTime(e.instanceStartDate);
            assertTrue(e.instanceStartDate.before(dayAfter.getTime()));
            // The series start is left out, and a start already seen is skipped, so an instance
            // listed on two dates counts once.
            if (!e.instanceStartDate.equals(swim.getStartDate()) && instances.add(e.instanceStartDate)) {
                weekdays.add(day.get(Calendar.DAY_OF_WEEK));
            }
        }
        Collections.sort(weekdays);
        // Two weeks of Mondays and Wednesdays after the start give two of each; sorting by
        // Calendar's weekday numbers puts Monday before Wednesday.
        assertEquals(Arrays.asList(Calendar.MONDAY, Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.WEDNESDAY), weekdays);

        boolean inFeed = false;
        // At least one of the current hub's first 10 feed cards must have the type Event and point
        // at this document.
        for (FeedCard card : mHub.session.getCurrentGroup().getFeedCards(10).get()) {
            inFeed |= "Event".equals(card.type) && swim.getDocumentId().equals(card.objectId);
        }
        assertTrue("no feed card", inFeed);

        // Pulls the document onto the second member's device in the temporary folder; the copy
        // must keep the title and the rule.
        Document copy = mHub.pullOnMemberDevice(memberId, mFolder.newFolder(), swim.getDocumentId());
        assertEquals("Swim", copy.getProperty("title"));
        assertEquals(swim.getRRule(), copy.getProperty("rrule"));
    }

    @Test
    public void repeatingEventIsOpenedEditedAndDeletedByInstanceFollowingOnesOrAll() throws Exception {
        // A daily walk from eight o'clock today.
        Event walk = addHubEvent("Walk", at(0, 8), at(0, 9), RecurrencePreset.DAILY.getRRule(null, false));
        CalendarFragment fragment = openCalendar();
        // Selecting day 2 lists one item, the walk at eight on that day.
        fragment.getView().<CalendarView>findViewById(R.id.calendar).selectDate(new Date(at(2, 12)));
        ListView list = (ListView) fragment.getView().findViewById(R.id.events);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The click opens the detail screen with the document id and that instance's start, eight
        // o'clock on day 2.
        list.performItemClick(null, 0, 0);
        EventDetailActivity detail = mDriver.waitForScreen(EventDetailActivity.class);
        assertEquals(walk.getDocumentId(), detail.getIntent().getStringExtra(Constants.ITEM_ID));
        assertEquals(at(2, 8), detail.getIntent().getLongExtra(EventDetailActivity.EXTRA_INSTANCE_START, 0));
        assertEquals("Walk", ((TextView) detail.findViewById(R.id.title)).getText().toString());

        // only this one: renamed, the series skips it
        edit(detail, 0, "Walk (late)", null);
        // this and the following ones: a new series from day 4
        edit(openEvent(walk, at(4, 8)), 1, "Walk on", null);
        // all: the place of every remaining one
        edit(openEvent(walk, at(1, 8)), 2, null, "Park");
        // deleting day 1 alone, and the new series from day 6 on
        delete(openEvent(walk, at(1, 8)), 0);
        // The following-ones split made "Walk on" a separate event, so it is found by name.
        delete(openEvent(findEvent("Walk on"), at(6, 8)), 1);

        List<String> byDay = new ArrayList<>();
        CalendarIndex index = mHub.app.getCalendar(mHub.groupId).getCalendarIndex(new Date(at(0, 0)), new Date(at(8, 0)), false, null);
        for (int day = 0; day < 8; day++) {
            List<String> titles = new ArrayList<>();
            // Each day's titles are joined with +, so an empty string marks a day with no event.
            for (CalendarEvent e : index.get(CalendarDate.fromUTCMillis(at(day, 0)))) {
                titles.add(e.title);
            }
            byDay.add(TextUtils.join("+", titles));
        }
        // Day 0 keeps the walk, day 1 was deleted, day 2 was renamed, day 3 is still the walk,
        // days 4 and 5 belong to the new series, and that series was deleted from day 6.
        assertEquals(Arrays.asList("Walk", "", "Walk (late)", "Walk", "Walk on", "Walk on", "", ""), byDay);
        // The edit of all instances set the place on what is left of the original series.
        assertEquals("Park", findEvent("Walk").getLocation());
    }

    @Test
    public void reminderPickedForAnEventWithoutOneIsSaved() throws Exception {
        // An empty default reminder gives the dinner no reminder when it is saved.
        mHub.app.getPreferences().edit().putString(mHub.app.getString(R.string.pref_default_reminder_key), "").apply();
        Event dinner = addHubEvent("Dinner", at(0, 19), at(0, 20), null);
        EditEventActivity edit = openEditor(openEvent(dinner, at(0, 19)));
        ((Spinner) edit.findViewById(R.id.alert)).setSelection(4); // 10 minutes before
        shadowOf(edit).clickMenuItem(R.id.done);
        assertTrue(edit.isFinishing());
        // The offset is read back in milliseconds, so 10 minutes is 600000.
        assertEquals(TimeUnit.MINUTES.toMillis(10), mHub.app.getCalendar(mHub.groupId).getEvent(dinner.getDocumentId()).getReminderOffset());
    }

    @Test
    public void repeatingDeviceEventsRepetitionIsChangedInTheEditor() throws Exception {
        long work = mDevice.addCalendar("Work", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        // Inserted straight into the provider with a duration instead of an end time, as the
        // provider takes repeating events.
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, work);
        v.put(CalendarContract.Events.TITLE, "Standup");
        v.put(CalendarContract.Events.DTSTART, at(0, 9));
        v.put(CalendarContract.Events.DURATION, "PT15M");
        v.put(CalendarContract.Events.RRULE, "FREQ=DAILY");
        // The provider needs a time zone for each event it inserts.
        v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        long standup = ContentUris.parseId(mHub.app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v));

        // Opened by calendar and event id only, with no instance start.
        EditEventActivity edit = openEditor(openDeviceEvent(work, standup));
        ((Spinner) edit.findViewById(R.id.repetition)).setSelection(RecurrencePreset.WEEKLY.ordinal());
        shadowOf(edit).clickMenuItem(R.id.done);
        assertTrue(edit.isFinishing());
        // The device event's rule must now equal the weekly preset's rule.
        assertEquals(RecurrencePreset.WEEKLY.getRRule(null, false), mHub.app.getCalendar(mHub.groupId).getDeviceEvent(work, standup).getRRule());
    }

    @Test
    public void descriptionClearedInTheEditorIsNoLongerShown() throws Exception {
        // Built by hand with a description, because addHubEvent sets none.
        Event dinner = new Event();
        dinner.setName("Dinner");
        dinner.setDescription("Bring salad");
        dinner.setStartDate(new Date(at(0, 19)));
        dinner.setEndDate(new Date(at(0, 20)));
        mHub.app.getCalendar(mHub.groupId).addEvent(dinner);
        EventDetailActivity detail = openEvent(dinner, at(0, 19));
        EditEventActivity edit = openEditor(detail);
        ((EditText) edit.findViewById(R.id.description)).setText("");
        shadowOf(edit).clickMenuItem(R.id.done);
        mDriver.waitForScreen(EventDetailActivity.class);
        // The detail screen shown before the edit hides its description view once the description
        // is empty.
        assertEquals(android.view.View.GONE, detail.findViewById(R.id.description).getVisibility());
    }

    @Test
    public void deviceEventIsViewedEditedDeletedAndSharedToTheHubByMoveOrCopy() throws Exception {
        long work = mDevice.addCalendar("Work", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        long holidays = mDevice.addCalendar("Holidays", CalendarContract.Calendars.CAL_ACCESS_READ);
        // Holidays is read-only, and Family becomes the sync calendar below through its id.
        long sync = mDevice.addCalendar("Family", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        long lunch = mDevice.addEvent(work, "Lunch", at(0, 12), at(0, 13));
        long fair = mDevice.addEvent(holidays, "Fair", at(0, 10), at(0, 11));
        long call = mDevice.addEvent(work, "Call", at(0, 15), at(0, 16));
        // The sync calendar id is stored as an int, so the long id is cast.
        mHub.app.getPreferences().edit()
                .putStringSet(mHub.app.getString(R.string.pref_display_calendars_key),
                        new HashSet<>(Arrays.asList(String.valueOf(work), String.valueOf(holidays))))
                .putInt(Constants.SYNC_CALENDAR_ID, (int) sync)
                .apply();

        CalendarFragment fragment = openCalendar();
        ListView list = (ListView) fragment.getView().findViewById(R.id.events);
        // Fair at ten, Lunch at noon and Call at three, which gives the order checked below.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Fair", "Lunch", "Call"), titles(list));
        // Position 1 is Lunch.
        list.performItemClick(null, 1, 0);
        DeviceEventDetailActivity detail = mDriver.waitForScreen(DeviceEventDetailActivity.class);
        assertEquals(work, detail.getIntent().getLongExtra(DeviceEventDetailActivity.EXTRA_CALENDAR_ID, 0));
        assertEquals(lunch, detail.getIntent().getLongExtra(DeviceEventDetailActivity.EXTRA_EVENT_ID, 0));
        assertEquals(at(0, 12), detail.getIntent().getLongExtra(DeviceEventDetailActivity.EXTRA_INSTANCE_START, 0));
        assertEquals("Lunch", ((TextView) detail.findViewById(R.id.title)).getText().toString());

        shadowOf(detail).clickMenuItem(R.id.menu_edit);
        EditEventActivity edit = mDriver.waitForScreen(EditEventActivity.class);
        ((EditText) edit.findViewById(R.id.name)).setText("Long lunch");
        shadowOf(edit).clickMenuItem(R.id.done);
        mDriver.waitForScreen(DeviceEventDetailActivity.class);
        assertEquals("Long lunch", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        // The edit is written to the Work calendar in the provider, and Call is left as it was.
        assertEquals(Arrays.asList("Long lunch", "Call"), deviceTitles(work));

        // shared from a writable calendar it moves into the hub, from a read-only one it is copied
        share(detail);
        assertEquals(Collections.singletonList("Call"), deviceTitles(work));
        share(openDeviceEvent(holidays, fair));
        assertEquals(Collections.singletonList("Fair"), deviceTitles(holidays));
        assertEquals("Long lunch", findEvent("Long lunch").getName());
        findEvent("Fair");
        // both in the hub's sync calendar, tagged with the hub
        waitFor(() -> deviceTitles(sync).containsAll(Arrays.asList("Long lunch #lees", "Fair #lees")));
        // Exactly two rows, so neither share left a duplicate.
        assertEquals(2, deviceTitles(sync).size());

        DeviceEventDetailActivity callDetail = openDeviceEvent(work, call);
        shadowOf(callDetail).clickMenuItem(R.id.menu_delete);
        // Delete asks for confirmation; confirming it removes the last Work event and closes the
        // detail screen.
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        waitFor(() -> deviceTitles(work).isEmpty() && callDetail.isFinishing());
    }

    @Test
    public void repeatingEventsReminderFiresAtItsTimeAndArmsTheNextInstances() throws Exception {
        // a daily series begun three days ago; today's instance is an hour from now
        long next = (System.currentTimeMillis() / 60000 + 60) * 60000;
        long fifteenMinutes = TimeUnit.MINUTES.toMillis(15);
        // next is the current minute plus 60 minutes, so the instances fall at next minus three,
        // two and one days, and then at next itself.
        long seriesStart = next - TimeUnit.DAYS.toMillis(3);
        Event yoga = addHubEvent("Yoga", seriesStart, seriesStart + 3600000, RecurrencePreset.DAILY.getRRule(null, false));
        // The reminder alarms are armed once the app launches.
        mDriver.launch();

        // the default reminder, 15 minutes before the next instance, for that instance
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mHub.app.getSystemService(Context.ALARM_SERVICE));
        // The alarm is found by its intent's data, hub: followed by the document id.
        ShadowAlarmManager.ScheduledAlarm alarm = waitFor(() -> reminder(alarms, yoga));
        // The default reminder fires 15 minutes before next.
        assertEquals(next - fifteenMinutes, alarm.getTriggerAtMs());
        // EVENT_TIME carries the start of the instance the alarm is for.
        assertEquals(next, shadowOf(alarm.operation).getSavedIntent().getLongExtra("EVENT_TIME", 0));

        // Firing it posts exactly one notification naming the event.
        alarms.fireAlarm(alarm);
        mDriver.idle();
        List<Notification> posted = shadowOf((NotificationManager) mHub.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(mHub.app.getString(R.string.event_notification_body, "Yoga"),
                shadowOf(posted.get(0)).getContentText().toString());
        // and tomorrow's, which arms the day after's
        assertEquals(next + TimeUnit.DAYS.toMillis(1) - fifteenMinutes, reminder(alarms, yoga).getTriggerAtMs());
        // Firing tomorrow's alarm arms the one for the day after.
        alarms.fireAlarm(reminder(alarms, yoga));
        mDriver.idle();
        assertEquals(next + TimeUnit.DAYS.toMillis(2) - fifteenMinutes, reminder(alarms, yoga).getTriggerAtMs());
    }

    @Test
    public void aDailySeriesWhoseFirstReminderIsPastArmsTheNextInstance() throws Exception {
        // begins in six minutes, inside its default 15-minute reminder
        long start = (System.currentTimeMillis() / 60000 + 6) * 60000;
        // It starts six minutes from now, so today's reminder at start minus 15 minutes was nine
        // minutes ago.
        Event walk = addHubEvent("Walk", start, start + 3600000, RecurrencePreset.DAILY.getRRule(null, false));
        mDriver.launch();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) mHub.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = waitFor(() -> reminder(alarms, walk));
        // The alarm armed is for tomorrow's instance, 15 minutes before it.
        long tomorrow = start + TimeUnit.DAYS.toMillis(1);
        assertEquals(tomorrow - TimeUnit.MINUTES.toMillis(15), alarm.getTriggerAtMs());
        assertEquals(tomorrow, shadowOf(alarm.operation).getSavedIntent().getLongExtra("EVENT_TIME", 0));
    }

    @Test
    public void calendarSettingsSetReminderShownCalendarsSyncCalendarAndFirstDay() throws Exception {
        long work = mDevice.addCalendar("Work", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        long holidays = mDevice.addCalendar("Holidays", CalendarContract.Calendars.CAL_ACCESS_READ);
        mDevice.addEvent(holidays, "Fair", at(0, 10), at(0, 11));
        Event dinner = addHubEvent("Dinner", at(0, 19), at(0, 20), null);

        mDriver.launch();
        // Calendar settings are reached from the settings screen's CALENDAR item, as a tap would
        // reach them.
        SettingsPreferenceActivity settings = (SettingsPreferenceActivity) mDriver.start(
                new Intent(mHub.app, SettingsPreferenceActivity.class));
        Preference calendarItem = settings.findPreference("CALENDAR");
        calendarItem.getOnPreferenceClickListener().onPreferenceClick(calendarItem);
        CalendarSettingsActivity calendar = mDriver.waitForScreen(CalendarSettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) calendar.getFragmentManager().findFragmentById(android.R.id.content);
        MultiSelectListPreference shown = (MultiSelectListPreference) fragment.findPreference(calendar.getString(R.string.pref_display_calendars_key));
        ListPreference sync = (ListPreference) fragment.findPreference(calendar.getString(R.string.pref_sync_calendar_key));
        // The entries are read only once the shown-calendars preference is enabled.
        waitFor(shown::isEnabled);
        // Listed Holidays first, though Work was added first.
        assertEquals("[Holidays, Work]", Arrays.toString(shown.getEntries()));
        // only a writable calendar can be synced to
        assertEquals("[Work, " + calendar.getString(R.string.no_sync_calendar_option) + "]", Arrays.toString(sync.getEntries()));

        ListPreference reminder = (ListPreference) fragment.findPreference(calendar.getString(R.string.pref_default_reminder_key));
        // 600000 ms is 10 minutes; changing the default also changes the offset of the dinner,
        // which has no reminder of its own.
        reminder.setValue("600000");
        assertEquals("10 minutes before", reminder.getSummary().toString());
        assertEquals(600000, mHub.app.getCalendar(mHub.groupId).getEvent(dinner.getDocumentId()).getReminderOffset());

        // With only Holidays shown, the day still lists Dinner after Fair, so the choice leaves
        // hub events in.
        shown.setValues(Collections.singleton(String.valueOf(holidays)));
        List<String> today = new ArrayList<>();
        for (CalendarEvent e : mHub.app.getCalendar(mHub.groupId).getCalendarIndex(new Date(at(0, 0)), new Date(at(0, 23)), true, null).getAll()) {
            today.add(e.title);
        }
        assertEquals(Arrays.asList("Fair", "Dinner"), today);

        ListPreference firstDay = (ListPreference) fragment.findPreference(calendar.getString(R.string.pref_first_day_of_week));
        firstDay.setValue(String.valueOf(Calendar.MONDAY));
        assertEquals(new DateFormatSymbols().getWeekdays()[Calendar.MONDAY], firstDay.getSummary().toString());

        // the sync calendar: every hub's events go there, tagged with their hub
        sync.setValue(String.valueOf(work));
        waitFor(() -> deviceTitles(work).contains("Dinner #lees"));
        // The chosen sync calendar is also stored as an int under SYNC_CALENDAR_ID.
        assertEquals((int) work, mHub.app.getPreferences().getInt(Constants.SYNC_CALENDAR_ID, -1));
        // in the other hub, a new event is that hub's, though its calendar was made for this change
        String cousins = mHub.groupIds.get(1);
        // addHubEvent saves into the current hub, so switching makes Tea an event of the second
        // hub.
        mHub.app.setCurrentGroupId(cousins);
        Event tea = addHubEvent("Tea", at(1, 16), at(1, 17), null);
        // The saved event's groupIds hold only the second hub.
        assertEquals(Collections.singletonList(cousins), mHub.app.getDb(cousins).getExistingDocument(tea.getDocumentId()).getProperty("groupIds"));
        waitFor(() -> deviceTitles(work).contains("Tea #leecousins"));

        // a copy made twice is cleaned away when the app closes
        mHub.app.setCurrentGroupId(mHub.groupId);
        // A second copy of the synced Dinner, added straight to Work.
        mDevice.addEvent(work, "Dinner #lees", at(0, 19), at(0, 20));
        mDriver.close();
        // Work held the Dinner and Tea copies plus this duplicate, three rows; after the app
        // closes two must be left.
        waitFor(() -> deviceTitles(work).size() == 2);
    }

    @Test
    public void aPulledEventWithoutAnAllDayFieldIsSyncedToTheDevice() throws Exception {
        long sync = mDevice.addCalendar("Family", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        mHub.app.getPreferences().edit().putInt(Constants.SYNC_CALENDAR_ID, (int) sync).apply();
        mDriver.launch();
        // written by another client, which leaves out allDay
        ServerDocs.put(mHub.userId, mHub.groupId, new JSONObject().put("_id", "swim").put("type", "Event")
                .put("groupId", mHub.groupId).put("groupIds", new JSONArray().put(mHub.groupId)).put("title", "Swim")
                .put("startDate", DocUtils.formatDateString(new Date(at(1, 9))))
                .put("endDate", DocUtils.formatDateString(new Date(at(1, 10)))));
        // The device copy carries the hub's tag.
        waitFor(() -> deviceTitles(sync).contains("Swim #lees"));
    }

    /**
     * Launches the main screen and selects navigation item 1; idle lets the fragment change run
     * before the content frame is read.
     */
    private CalendarFragment openCalendar() {
        MainActivity main = (MainActivity) mDriver.launch();
        main.getSupportActionBar().setSelectedNavigationItem(1);
        mDriver.idle();
        return (CalendarFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Starts the detail screen directly with the document id, the type Event and the instance
     * start.
     */
    private EventDetailActivity openEvent(Event event, long instanceStart) {
        Intent intent = new Intent(mHub.app, EventDetailActivity.class);
        intent.putExtra(Constants.ITEM_ID, event.getDocumentId());
        intent.putExtra(Constants.ITEM_TYPE, "Event");
        intent.putExtra(EventDetailActivity.EXTRA_INSTANCE_START, instanceStart);
        return (EventDetailActivity) mDriver.start(intent);
    }

    private EditEventActivity openEditor(Activity detail) {
        shadowOf(detail).clickMenuItem(R.id.menu_edit);
        return mDriver.waitForScreen(EditEventActivity.class);
    }

    /**
     * Puts no instance start extra, so the screen is opened with only the calendar and event ids.
     */
    private DeviceEventDetailActivity openDeviceEvent(long calendarId, long eventId) {
        Intent intent = new Intent(mHub.app, DeviceEventDetailActivity.class);
        intent.putExtra(DeviceEventDetailActivity.EXTRA_CALENDAR_ID, calendarId);
        intent.putExtra(DeviceEventDetailActivity.EXTRA_EVENT_ID, eventId);
        return (DeviceEventDetailActivity) mDriver.start(intent);
    }

    /** Edits from the detail screen; mode is the choice of the recurring-edit dialog. */
    private void edit(EventDetailActivity detail, int mode, String name, String location) {
        shadowOf(detail).clickMenuItem(R.id.menu_edit);
        EditEventActivity edit = mDriver.waitForScreen(EditEventActivity.class);
        if (name != null) {
            ((EditText) edit.findViewById(R.id.name)).setText(name);
        }
        if (location != null) {
            ((EditText) edit.findViewById(R.id.location)).setText(location);
        }
        shadowOf(edit).clickMenuItem(R.id.done);
        // Idle lets the recurring-mode dialog fragment appear before it is looked up by its tag.
        mDriver.idle();
        choose((AlertDialog) ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("recurringMode")).getDialog(), mode);
        mDriver.waitForScreen(EventDetailActivity.class);
        // Going back leaves the detail screen, so the next edit starts from a new one.
        mDriver.back();
    }

    private void delete(EventDetailActivity detail, int mode) throws Exception {
        shadowOf(detail).clickMenuItem(R.id.menu_delete);
        choose((AlertDialog) ShadowDialog.getLatestDialog(), mode);
        // The detail screen finishes after the choice, so it is waited for.
        waitFor(detail::isFinishing);
    }

    private void choose(AlertDialog dialog, int choice) {
        // Picks the list item at that index, then presses the positive button.
        shadowOf(dialog).clickOnItem(choice);
        confirm(dialog);
    }

    private void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle after the click lets whatever the button started run before the caller checks the
        // result.
        mDriver.idle();
    }

    /** Shares to the hub, confirming the move or copy it asks about. */
    private void share(DeviceEventDetailActivity detail) {
        detail.findViewById(R.id.share_button).performClick();
        mDriver.idle();
        confirm((AlertDialog) ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("confirmCalendarChange")).getDialog());
        // Sharing must finish the detail screen straight after the confirmation.
        assertTrue(detail.isFinishing());
    }

    /** The alarm armed for the event's reminder, or null. */
    private static ShadowAlarmManager.ScheduledAlarm reminder(ShadowAlarmManager alarms, Event event) {
        // The first alarm whose intent data is hub: plus the document id is returned, or null if
        // there is none.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (Uri.parse("hub:" + event.getDocumentId()).equals(shadowOf(alarm.operation).getSavedIntent().getData())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Reads every event row in the device provider and keeps the titles of this calendar, in row
     * order.
     */
    private List<String> deviceTitles(long calendarId) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = mDevice.rows("events")) {
            while (c.moveToNext()) {
                if (c.getLong(c.getColumnIndex(CalendarContract.Events.CALENDAR_ID)) == calendarId) {
                    titles.add(c.getString(c.getColumnIndex(CalendarContract.Events.TITLE)));
                }
            }
        }
        return titles;
    }

    /** A new event of the current hub, as the add-event screen saves it. */
    private Event addHubEvent(String name, long start, long end, String rrule) {
        Event event = new Event();
        event.setName(name);
        event.setStartDate(new Date(start));
        event.setEndDate(new Date(end));
        event.setRRule(rrule);
        event.setTimeZone(TimeZone.getDefault().getID());
        event.setAssociatedUserIds(Collections.<String>emptyList());
        // Saved in the current hub, which is not mHub.groupId after setCurrentGroupId switches
        // hubs.
        mHub.app.getCalendar(mHub.app.getCurrentGroupId()).addEvent(event);
        return event;
    }

    private Event findEvent(String name) throws Exception {
        // Loads each event from the allEvents view and returns the first one with a matching name,
        // or fails the test if none matches.
        for (QueryRow row : mHub.app.getDb(mHub.groupId).getExistingView("allEvents").createQuery().run()) {
            Event event = mHub.app.getCalendar(mHub.groupId).getEvent(row.getDocumentId());
            if (name.equals(event.getName())) {
                return event;
            }
        }
        throw new AssertionError("no event " + name);
    }

    private List<CalendarEvent> calendarIndex(long from, long to) {
        return mHub.app.getCalendar(mHub.groupId).getCalendarIndex(new Date(from), new Date(to), false, null).getAll();
    }

    /** Starts of the titled event's instances in the calendar between from and to. */
    private Set<Long> starts(String title, long from, long to) {
        Set<Long> starts = new HashSet<>();
        for (CalendarEvent e : calendarIndex(from, to)) {
            if (title.equals(e.title)) {
                starts.add(e.instanceStartDate.getTime());
            }
        }
        return starts;
    }

    private static long date(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field, so seconds and milliseconds are 0; month is Calendar's value
        // counted from zero.
        c.clear();
        c.set(year, month, day, hour, 0);
        return c.getTimeInMillis();
    }

    /** Today plus some days, at the hour. */
    private static long at(int days, int hour) {
        Calendar c = Calendar.getInstance();
        // Adds days before setting the time, so at(2, 8) is two days after today at 08:00:00.000
        // local time.
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((CalendarEvent) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    /** The indicator under a day of the shown month, as the month grid draws it. */
    private static Object dot(CalendarFragment fragment, int day) {
        GridView grid = (GridView) fragment.getView().findViewById(R.id.gridview);
        // Finds the cell that holds 1, past the leading days of the month before; day n is then at
        // first + n - 1, so with five leading cells day 3 is at index 7.
        int first = 0;
        while (!Integer.valueOf(1).equals(grid.getAdapter().getItem(first))) {
            first++;
        }
        TextView cell = (TextView) grid.getAdapter().getView(first + day - 1, null, grid);
        // Index 3 of the compound drawables is the bottom one, which the tests compare by
        // identity.
        return cell.getCompoundDrawables()[3];
    }

    /** Runs the app until the condition gives a value other than null or false, and returns it. */
    private <T> T waitFor(Callable<T> condition) {
        // A checked exception from the condition becomes an AssertionError, so a broken check
        // stops the wait instead of being retried.
        return mDriver.waitFor("condition", () -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
