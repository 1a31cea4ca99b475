package com.belvomex.hubapp.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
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

import com.belvomex.hubapp.AppService;
import com.belvomex.hubapp.Constants;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.CalendarSettingsActivity;
import com.belvomex.hubapp.activity.MainActivity;
import com.belvomex.hubapp.activity.SettingsPreferenceActivity;
import com.belvomex.hubapp.group.FeedCard;
import com.belvomex.hubapp.widget.DateTimeInput;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The calendar jobs of the main screen, signed in with a hub (stubs/server) and a device calendar
 * provider holding the member's own calendars.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private SignedInHub mHub;
    private DeviceCalendarProvider mDevice;

    @Before
    public void setUp() throws Exception {
        mDevice = DeviceCalendarProvider.install();
        mHub = SignedInHub.create("Ann Lee", "Lees", "Lee Cousins");
    }

    /** The next test's app is a new process: Parse's per-process state goes. */
    @After
    public void tearDown() throws Exception {
        java.lang.reflect.Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
    }

    @Test
    public void monthViewShowsTheDaysHubAndDeviceEventsFromTheFirstDayOfWeekSet() throws Exception {
        long work = mDevice.addCalendar("Work", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        mDevice.addCalendar("Hidden", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        mDevice.addEvent(work, "Dentist", at(0, 15), at(0, 16));
        mHub.app.getPreferences().edit()
                .putStringSet(mHub.app.getString(R.string.pref_display_calendars_key), Collections.singleton(String.valueOf(work)))
                .putString(mHub.app.getString(R.string.pref_first_day_of_week), String.valueOf(Calendar.MONDAY))
                .apply();
        addHubEvent("Picnic", at(0, 12), at(0, 13));
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        nextMonth.set(Calendar.DAY_OF_MONTH, 1);
        nextMonth.set(Calendar.HOUR_OF_DAY, 9);
        addHubEvent("Budget", nextMonth.getTimeInMillis(), nextMonth.getTimeInMillis() + 3600000);

        CalendarFragment fragment = showCalendar(Robolectric.buildActivity(MainActivity.class).setup().get());
        ListView list = (ListView) fragment.getView().findViewById(R.id.events);

        SignedInHub.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Picnic", "Dentist"), titles(list));
        GridView header = (GridView) fragment.getView().findViewById(R.id.days);
        assertEquals(new DateFormatSymbols().getShortWeekdays()[Calendar.MONDAY], header.getAdapter().getItem(0));
        // a dot on today, none on a day without events
        Calendar today = Calendar.getInstance();
        int otherDay = today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        assertNotSame(dot(fragment, otherDay), dot(fragment, today.get(Calendar.DAY_OF_MONTH)));

        fragment.getView().findViewById(R.id.next).performClick();
        SignedInHub.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Collections.singletonList("Budget"), titles(list));
        assertSame(dot(fragment, 2), dot(fragment, 3));
    }

    @Test
    public void addEventWithCustomRepeatUntilAppearsOnItsDaysInTheFeedAndOnAnotherMembersDevice() throws Exception {
        String memberId = mHub.addMember("Bo Lee");
        AppService.AppBinder service = (AppService.AppBinder) Robolectric.buildService(AppService.class).create().get()
                .onBind(new Intent());
        CalendarFragment fragment = showCalendar(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(shadowOf(fragment.getActivity()).clickMenuItem(R.id.menu_add));
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(fragment.getView().<com.belvomex.hubapp.widget.CalendarView>findViewById(R.id.calendar)
                .getSelectedDate().getTime(), intent.getLongExtra(AddEventActivity.EXTRA_START_TIME, 0));
        AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class, intent).setup().get();

        shadowOf(add).clickMenuItem(R.id.done);
        assertEquals(add.getString(R.string.event_no_name_error), ((EditText) add.findViewById(R.id.name)).getError());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.name)).setText("Swim");
        ((EditText) add.findViewById(R.id.location)).setText("Pool");
        ((EditText) add.findViewById(R.id.description)).setText("Bring towels");
        // custom repeat: weekly on Mondays and Wednesdays
        ((Spinner) add.findViewById(R.id.repetition)).setSelection(RecurrencePreset.CUSTOM.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        CustomRecurrenceDialog custom = (CustomRecurrenceDialog) add.getSupportFragmentManager().findFragmentByTag("customRecurrence");
        ((Spinner) custom.getDialog().findViewById(R.id.frequency)).setSelection(1);
        ViewGroup days = (ViewGroup) custom.getDialog().findViewById(R.id.weekdays);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < days.getChildCount(); i++) {
            ToggleButton day = (ToggleButton) days.getChildAt(i);
            day.setChecked(day.getTextOn().equals(names[Calendar.MONDAY]) || day.getTextOn().equals(names[Calendar.WEDNESDAY]));
        }
        ((AlertDialog) custom.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // repeat until two weeks from the start
        Calendar until = Calendar.getInstance();
        until.setTime(((DateTimeInput) add.findViewById(R.id.from)).getDate());
        until.add(Calendar.DAY_OF_MONTH, 14);
        add.findViewById(R.id.repeat_until).performClick();
        RepeatEndDialog untilDialog = (RepeatEndDialog) ShadowDialog.getLatestDialog();
        untilDialog.updateDate(until.get(Calendar.YEAR), until.get(Calendar.MONTH), until.get(Calendar.DAY_OF_MONTH));
        untilDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(add).clickMenuItem(R.id.done);
        assertTrue(add.isFinishing());

        Event swim = findEvent("Swim");
        assertEquals("Pool", swim.getLocation());
        assertEquals("Bring towels", swim.getDescription());
        assertEquals("FREQ=WEEKLY;UNTIL=" + RecurrencePreset.getUntil(endOfDay(until), false)
                + ";INTERVAL=1;WKST=MO;BYDAY=MO,WE", swim.getRRule());
        // its days: the start, then Mondays and Wednesdays up to the until day
        CalendarIndex index = mHub.app.getCalendar(mHub.groupId).getCalendarIndex(swim.getStartDate(),
                new Date(until.getTimeInMillis() + TimeUnit.DAYS.toMillis(14)), false, null);
        List<Integer> weekdays = new ArrayList<>();
        for (CalendarEvent e : index.getAll()) {
            Calendar day = Calendar.getInstance();
            day.setTime(e.instanceStartDate);
            assertFalse(day.after(endOfDay(until)));
            if (!e.instanceStartDate.equals(swim.getStartDate())) {
                weekdays.add(day.get(Calendar.DAY_OF_WEEK));
            }
        }
        assertEquals(4, weekdays.size());
        assertTrue(Arrays.asList(Calendar.MONDAY, Calendar.WEDNESDAY).containsAll(weekdays));

        boolean inFeed = false;
        for (FeedCard card : mHub.session.getCurrentGroup().getFeedCards(10).get()) {
            inFeed |= "Event".equals(card.type) && swim.getDocumentId().equals(card.objectId);
        }
        assertTrue("no feed card", inFeed);

        Document copy = mHub.pullOnMemberDevice(memberId, mFolder.newFolder(), swim.getDocumentId());
        assertEquals("Swim", copy.getProperty("title"));
        assertEquals(swim.getRRule(), copy.getProperty("rrule"));
    }

    @Test
    public void recurringEventIsOpenedEditedAndDeletedByInstanceFollowingOnesOrAll() throws Exception {
        Event walk = addHubEvent("Walk", at(0, 8), at(0, 9), RecurrencePreset.DAILY.getRRule(null, false));
        CalendarFragment fragment = showCalendar(Robolectric.buildActivity(MainActivity.class).setup().get());
        fragment.getView().<com.belvomex.hubapp.widget.CalendarView>findViewById(R.id.calendar).selectDate(new Date(at(2, 12)));
        ListView list = (ListView) fragment.getView().findViewById(R.id.events);
        SignedInHub.waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(walk.getDocumentId(), open.getStringExtra(Constants.ITEM_ID));
        assertEquals(at(2, 8), open.getLongExtra(EventDetailActivity.EXTRA_INSTANCE_START, 0));

        // only this one: renamed, the series skips it
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, open).setup().get();
        assertEquals("Walk", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        edit(detail, 0, "Walk (late)", null);
        // this and the following ones: a new series from day 4
        edit(detailOf(walk, at(4, 8)), 1, "Walk on", null);
        // all: the place of every remaining one
        edit(detailOf(walk, at(1, 8)), 2, null, "Park");
        // deleting day 1 alone, and the new series from day 6 on
        delete(detailOf(walk, at(1, 8)), 0);
        delete(detailOf(findEvent("Walk on"), at(6, 8)), 1);

        CalendarIndex index = mHub.app.getCalendar(mHub.groupId).getCalendarIndex(new Date(at(0, 0)), new Date(at(8, 0)), false, null);
        List<String> days = new ArrayList<>();
        for (int day = 0; day < 8; day++) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(at(day, 0));
            List<String> titles = new ArrayList<>();
            for (CalendarEvent e : index.get(CalendarDate.fromUTCMillis(c.getTimeInMillis()))) {
                titles.add(e.title);
            }
            days.add(TextUtils.join("+", titles));
        }
        assertEquals(Arrays.asList("Walk", "", "Walk (late)", "Walk", "Walk on", "Walk on", "", ""), days);
        assertEquals("Park", findEvent("Walk").getLocation());
    }

    @Test
    public void deviceEventIsViewedEditedDeletedAndSharedToTheHubByMoveOrCopy() throws Exception {
        long work = mDevice.addCalendar("Work", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        long holidays = mDevice.addCalendar("Holidays", CalendarContract.Calendars.CAL_ACCESS_READ);
        long sync = mDevice.addCalendar("Family", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        long lunch = mDevice.addEvent(work, "Lunch", at(0, 12), at(0, 13));
        mDevice.addEvent(holidays, "Fair", at(0, 10), at(0, 11));
        long call = mDevice.addEvent(work, "Call", at(0, 15), at(0, 16));
        mHub.app.getPreferences().edit()
                .putStringSet(mHub.app.getString(R.string.pref_display_calendars_key),
                        new java.util.HashSet<>(Arrays.asList(String.valueOf(work), String.valueOf(holidays))))
                .putInt(Constants.SYNC_CALENDAR_ID, (int) sync)
                .apply();

        CalendarFragment fragment = showCalendar(Robolectric.buildActivity(MainActivity.class).setup().get());
        ListView list = (ListView) fragment.getView().findViewById(R.id.events);
        SignedInHub.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Fair", "Lunch", "Call"), titles(list));
        list.performItemClick(null, 1, 0);
        Intent open = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(work, open.getLongExtra(DeviceEventDetailActivity.EXTRA_CALENDAR_ID, 0));
        assertEquals(lunch, open.getLongExtra(DeviceEventDetailActivity.EXTRA_EVENT_ID, 0));
        assertEquals(at(0, 12), open.getLongExtra(DeviceEventDetailActivity.EXTRA_INSTANCE_START, 0));

        // view and edit
        DeviceEventDetailActivity detail = Robolectric.buildActivity(DeviceEventDetailActivity.class, open).setup().get();
        assertEquals("Lunch", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        shadowOf(detail).clickMenuItem(R.id.menu_edit);
        EditEventActivity edit = Robolectric.buildActivity(EditEventActivity.class,
                shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) edit.findViewById(R.id.name)).setText("Long lunch");
        shadowOf(edit).clickMenuItem(R.id.done);
        assertEquals("Long lunch", deviceTitles(work).get(0));

        // share from a writable calendar: moved into the hub (and its sync calendar)
        detail = Robolectric.buildActivity(DeviceEventDetailActivity.class, open).setup().get();
        share(detail);
        assertEquals(Collections.singletonList("Call"), deviceTitles(work));
        assertEquals("Long lunch", findEvent("Long lunch").getName());
        // from a read-only one: copied
        detail = deviceDetail(holidays, "Fair");
        share(detail);
        assertEquals(Collections.singletonList("Fair"), deviceTitles(holidays));
        findEvent("Fair");
        // the hub's events in its sync calendar, tagged with the hub
        SignedInHub.waitFor(() -> deviceTitles(sync).containsAll(Arrays.asList("Long lunch #lees", "Fair #lees")));
        assertEquals(2, deviceTitles(sync).size());

        // delete
        detail = deviceDetail(work, "Call");
        shadowOf(detail).clickMenuItem(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SignedInHub.waitFor(() -> deviceTitles(work).isEmpty());
    }

    @Test
    public void repeatingEventsReminderFiresAtItsTimeAndArmsTheNextInstances() throws Exception {
        // a daily series begun three days ago; today's instance is an hour from now
        long next = (System.currentTimeMillis() / 60000 + 60) * 60000;
        long fifteenMinutes = TimeUnit.MINUTES.toMillis(15);
        Event yoga = addHubEvent("Yoga", next - TimeUnit.DAYS.toMillis(3), next - TimeUnit.DAYS.toMillis(3) + 3600000,
                RecurrencePreset.DAILY.getRRule(null, false));
        Robolectric.buildActivity(MainActivity.class).setup();

        // the default reminder, 15 minutes before the next instance, for that instance
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mHub.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = SignedInHub.waitFor(() -> reminder(alarms, yoga));
        assertEquals(next - fifteenMinutes, alarm.getTriggerAtMs());
        assertEquals(next, shadowOf(alarm.operation).getSavedIntent().getLongExtra("EVENT_TIME", 0));

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf((NotificationManager) mHub.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(mHub.app.getString(R.string.event_notification_body, "Yoga"),
                shadowOf(posted.get(0)).getContentText().toString());
        // and tomorrow's
        assertEquals(next + TimeUnit.DAYS.toMillis(1) - fifteenMinutes, reminder(alarms, yoga).getTriggerAtMs());
    }

    @Test
    public void calendarSettingsSetReminderShownCalendarsSyncCalendarAndFirstDay() throws Exception {
        SignedInHub hubs = mHub;
        long work = mDevice.addCalendar("Work", CalendarContract.Calendars.CAL_ACCESS_OWNER);
        long holidays = mDevice.addCalendar("Holidays", CalendarContract.Calendars.CAL_ACCESS_READ);
        mDevice.addEvent(holidays, "Fair", at(0, 10), at(0, 11));
        Event dinner = addHubEvent(hubs, hubs.groupId, "Dinner", at(0, 19), at(0, 20));

        // launcher, settings, calendar
        Robolectric.buildActivity(MainActivity.class).setup();
        SettingsPreferenceActivity settings = Robolectric.buildActivity(SettingsPreferenceActivity.class).setup().get();
        Preference calendarItem = settings.findPreference("CALENDAR");
        calendarItem.getOnPreferenceClickListener().onPreferenceClick(calendarItem);
        CalendarSettingsActivity calendar = Robolectric.buildActivity(CalendarSettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) calendar.getFragmentManager().findFragmentById(android.R.id.content);
        MultiSelectListPreference shown = (MultiSelectListPreference) fragment.findPreference(calendar.getString(R.string.pref_display_calendars_key));
        ListPreference sync = (ListPreference) fragment.findPreference(calendar.getString(R.string.pref_sync_calendar_key));
        SignedInHub.waitFor(shown::isEnabled);
        assertEquals("[Holidays, Work]", Arrays.toString(shown.getEntries()));
        // only a writable calendar can be synced to
        assertEquals("[Work, " + calendar.getString(R.string.no_sync_calendar_option) + "]", Arrays.toString(sync.getEntries()));

        ListPreference reminder = (ListPreference) fragment.findPreference(calendar.getString(R.string.pref_default_reminder_key));
        reminder.setValue("600000");
        assertEquals("10 minutes before", reminder.getSummary().toString());
        assertEquals(600000, hubs.app.getCalendar(hubs.groupId).getEvent(dinner.getDocumentId()).getReminderOffset());

        shown.setValues(Collections.singleton(String.valueOf(holidays)));
        List<String> today = new ArrayList<>();
        for (CalendarEvent e : hubs.app.getCalendar(hubs.groupId).getCalendarIndex(new Date(at(0, 0)), new Date(at(0, 23)), true, null).getAll()) {
            today.add(e.title);
        }
        assertEquals(Arrays.asList("Fair", "Dinner"), today);

        // the sync calendar: every hub's events go there, tagged with their hub
        sync.setValue(String.valueOf(work));
        SignedInHub.waitFor(() -> deviceTitles(work).contains("Dinner #lees"));
        assertEquals((int) work, hubs.app.getPreferences().getInt(Constants.SYNC_CALENDAR_ID, -1));
        // and a copy made twice is cleaned away when the app closes
        mDevice.addEvent(work, "Dinner #lees", at(0, 19), at(0, 20));
        AppService service = Robolectric.buildService(AppService.class).create().get();
        service.onBind(new Intent());
        service.onUnbind(new Intent());
        SignedInHub.waitFor(() -> deviceTitles(work).size() == 1);

        ListPreference firstDay = (ListPreference) fragment.findPreference(calendar.getString(R.string.pref_first_day_of_week));
        firstDay.setValue(String.valueOf(Calendar.MONDAY));
        assertEquals(new DateFormatSymbols().getWeekdays()[Calendar.MONDAY], firstDay.getSummary().toString());

        // in the other hub, a new event is that hub's, although its calendar was made for the sync
        hubs.app.setCurrentGroupId(hubs.groupIds.get(1));
        Event tea = addHubEvent(hubs, hubs.app.getCurrentGroupId(), "Tea", at(1, 16), at(1, 17));
        assertEquals(Collections.singletonList(hubs.groupIds.get(1)),
                hubs.app.getDb(hubs.groupIds.get(1)).getExistingDocument(tea.getDocumentId()).getProperty("groupIds"));
    }

    /** The alarm armed for the event's reminder, or null. */
    private static ShadowAlarmManager.ScheduledAlarm reminder(ShadowAlarmManager alarms, Event event) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (Uri.parse("hub:" + event.getDocumentId()).equals(intent.getData())) {
                return alarm;
            }
        }
        return null;
    }

    private DeviceEventDetailActivity deviceDetail(long calendarId, String title) {
        long eventId = -1;
        try (Cursor c = mDevice.rows("events")) {
            while (c.moveToNext()) {
                if (title.equals(c.getString(c.getColumnIndex(CalendarContract.Events.TITLE)))) {
                    eventId = c.getLong(c.getColumnIndex(CalendarContract.Events._ID));
                }
            }
        }
        Intent intent = new Intent(mHub.app, DeviceEventDetailActivity.class);
        intent.putExtra(DeviceEventDetailActivity.EXTRA_CALENDAR_ID, calendarId);
        intent.putExtra(DeviceEventDetailActivity.EXTRA_EVENT_ID, eventId);
        return Robolectric.buildActivity(DeviceEventDetailActivity.class, intent).setup().get();
    }

    /** Shares to the hub, confirming the move or copy it asks about. */
    private static void share(DeviceEventDetailActivity detail) {
        detail.findViewById(R.id.share_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("confirmCalendarChange");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
    }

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

    private EventDetailActivity detailOf(Event event, long instanceStart) {
        Intent intent = new Intent(mHub.app, EventDetailActivity.class);
        intent.putExtra(Constants.ITEM_ID, event.getDocumentId());
        intent.putExtra(Constants.ITEM_TYPE, "Event");
        intent.putExtra(EventDetailActivity.EXTRA_INSTANCE_START, instanceStart);
        return Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
    }

    /** Edits from the detail screen; mode is the choice of the recurring-edit dialog. */
    private void edit(EventDetailActivity detail, int mode, String name, String location) {
        shadowOf(detail).clickMenuItem(R.id.menu_edit);
        Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
        EditEventActivity edit = Robolectric.buildActivity(EditEventActivity.class, intent).setup().get();
        if (name != null) {
            ((EditText) edit.findViewById(R.id.name)).setText(name);
        }
        if (location != null) {
            ((EditText) edit.findViewById(R.id.location)).setText(location);
        }
        shadowOf(edit).clickMenuItem(R.id.done);
        shadowOf(Looper.getMainLooper()).idle();
        chooseAndConfirm((AlertDialog) ((DialogFragment) edit.getSupportFragmentManager()
                .findFragmentByTag("recurringMode")).getDialog(), mode);
        assertTrue(edit.isFinishing());
    }

    private void delete(EventDetailActivity detail, int mode) throws Exception {
        String exdate = mHub.app.getCalendar(mHub.groupId).getEvent(detail.getIntent().getStringExtra(Constants.ITEM_ID)).getExDate();
        String rrule = mHub.app.getCalendar(mHub.groupId).getEvent(detail.getIntent().getStringExtra(Constants.ITEM_ID)).getRRule();
        shadowOf(detail).clickMenuItem(R.id.menu_delete);
        chooseAndConfirm((AlertDialog) ShadowDialog.getLatestDialog(), mode);
        SignedInHub.waitFor(() -> {
            Event e = mHub.app.getCalendar(mHub.groupId).getEvent(detail.getIntent().getStringExtra(Constants.ITEM_ID));
            return !TextUtils.equals(exdate, e.getExDate()) || !TextUtils.equals(rrule, e.getRRule());
        });
    }

    private static void chooseAndConfirm(AlertDialog dialog, int choice) {
        shadowOf(dialog).clickOnItem(choice);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Date endOfDay(Calendar day) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private Event findEvent(String name) throws Exception {
        for (QueryRow row : mHub.app.getDb(mHub.groupId).getExistingView("allEvents").createQuery().run()) {
            Event event = mHub.app.getCalendar(mHub.groupId).getEvent(row.getDocumentId());
            if (name.equals(event.getName())) {
                return event;
            }
        }
        throw new AssertionError("no event " + name);
    }

    private static CalendarFragment showCalendar(MainActivity main) {
        main.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        return (CalendarFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static long at(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private Event addHubEvent(String name, long start, long end) {
        return addHubEvent(name, start, end, null);
    }

    private Event addHubEvent(String name, long start, long end, String rrule) {
        return addHubEvent(mHub, mHub.groupId, name, start, end, rrule);
    }

    private static Event addHubEvent(SignedInHub hub, String groupId, String name, long start, long end) {
        return addHubEvent(hub, groupId, name, start, end, null);
    }

    /** A new event of the hub, as the add-event screen saves it. */
    private static Event addHubEvent(SignedInHub hub, String groupId, String name, long start, long end, String rrule) {
        Event event = new Event();
        event.setRRule(rrule);
        event.setName(name);
        event.setStartDate(new java.util.Date(start));
        event.setEndDate(new java.util.Date(end));
        event.setTimeZone(java.util.TimeZone.getDefault().getID());
        event.setAssociatedUserIds(Collections.<String>emptyList());
        hub.app.getCalendar(groupId).addEvent(event);
        return event;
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
        int first = 0;
        while (!Integer.valueOf(1).equals(grid.getAdapter().getItem(first))) {
            first++;
        }
        TextView cell = (TextView) grid.getAdapter().getView(first + day - 1, null, grid);
        return cell.getCompoundDrawables()[3];
    }
}
