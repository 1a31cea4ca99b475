package com.belvomex.hubapp.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The calendar jobs of the main screen, signed in with a hub (stubs/server) and a device calendar
 * provider holding the member's own calendars.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {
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

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        CalendarFragment fragment = (CalendarFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = (ListView) fragment.getView().findViewById(R.id.events);

        SignedInHub.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(new ArrayList<>(java.util.Arrays.asList("Picnic", "Dentist")), titles(list));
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
