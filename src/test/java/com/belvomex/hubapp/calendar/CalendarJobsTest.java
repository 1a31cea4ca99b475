package com.belvomex.hubapp.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belvomex.hubapp.AppService;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.MainActivity;
import com.belvomex.hubapp.group.FeedCard;
import com.belvomex.hubapp.widget.DateTimeInput;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RobolectricTestRunner;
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
        mHub = SignedInHub.create("Ann Lee", "Lees");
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

    private long at(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private Event addHubEvent(String name, long start, long end) {
        Event event = new Event();
        event.setName(name);
        event.setStartDate(new java.util.Date(start));
        event.setEndDate(new java.util.Date(end));
        event.setTimeZone(java.util.TimeZone.getDefault().getID());
        event.setAssociatedUserIds(Collections.<String>emptyList());
        mHub.app.getCalendar(mHub.groupId).addEvent(event);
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
