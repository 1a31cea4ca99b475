/*
 * Checks EventRecurrence's parsing, formatting and equality, and the instances that
 * SharedCalendarHelper.getInstances expands from a rule. Every expansion test goes through starts.
 * It parses the rule, turns its UNTIL into a Date and builds a one-hour event at the given start.
 * It then lists the starts of the instances inside the window as "yyyy-MM-dd HH:mm" strings. Dates
 * are parsed and printed with a UTC formatter, and "UTC" is passed as the event's time zone.
 */
package com.belvomex.hubapp.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The recurrence rules the calendar jobs rest on: reading and writing RRULEs, and the instances
 * SharedCalendarHelper expands from them (in UTC, so the dates don't depend on the machine).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecurrenceRulesTest {

    @Test
    public void parseReadsThePartsAndToStringWritesThemBack() {
        EventRecurrence r = new EventRecurrence();
        // The rule covers frequency, an end date, an interval, a week start and a BYDAY list with
        // an ordinal.
        String rule = "FREQ=WEEKLY;UNTIL=20240131T235959Z;INTERVAL=2;WKST=MO;BYDAY=MO,-1FR";
        r.parse(rule);
        assertEquals(EventRecurrence.WEEKLY, r.freq);
        assertEquals(2, r.interval);
        assertEquals(EventRecurrence.MO, r.wkst);
        assertEquals("20240131T235959Z", r.until);
        assertEquals(2, r.bydayCount);
        // MO and -1FR make two entries, and index 1 holds FR with ordinal -1 in the parallel
        // bydayNum array.
        assertEquals(EventRecurrence.FR, r.byday[1]);
        assertEquals(-1, r.bydayNum[1]);
        // toString writes the parts back in the same order as this input.
        assertEquals(rule, r.toString());

        r.parse("FREQ=MONTHLY;COUNT=5;BYMONTHDAY=-1;BYMONTH=2");
        assertEquals(-1, r.bymonthday[0]);
        assertEquals("FREQ=MONTHLY;COUNT=5;BYMONTHDAY=-1;BYMONTH=2", r.toString());
        // A re-parse clears what the rule before set.
        assertEquals(0, r.bydayCount);

        EventRecurrence reordered = new EventRecurrence();
        reordered.parse("BYMONTH=2;BYMONTHDAY=-1;COUNT=5;FREQ=MONTHLY");
        // Equality is by parsed value, so the same parts in another order are equal.
        assertEquals(r, reordered);
        reordered.parse("FREQ=MONTHLY;COUNT=5;BYMONTHDAY=1;BYMONTH=2");
        // Changing only BYMONTHDAY from -1 to 1 makes the rules unequal.
        assertNotEquals(r, reordered);

        // No rule at all is an empty rule, which the editor stores as "no repeat".
        r.parse(null);
        assertEquals("", r.toString());

        // day2CalendarDay maps the rule's day constants onto java.util.Calendar's.
        assertEquals(Calendar.SUNDAY, EventRecurrence.day2CalendarDay(EventRecurrence.SU));
        assertEquals(Calendar.MONDAY, EventRecurrence.day2CalendarDay(EventRecurrence.MO));
        assertEquals(Calendar.SATURDAY, EventRecurrence.day2CalendarDay(EventRecurrence.SA));
    }

    @Test
    public void parseRejectsMalformedRules() {
        // The bad inputs are an unknown frequency, a missing FREQ, a repeated FREQ, an unknown
        // day, a non-numeric interval, a short UNTIL, a month day of 0 and a part with no value.
        for (String bad : new String[] { "FREQ=SOMETIMES", "INTERVAL=2", "FREQ=DAILY;FREQ=WEEKLY",
                "FREQ=WEEKLY;BYDAY=XY", "FREQ=DAILY;INTERVAL=x", "FREQ=DAILY;UNTIL=2024",
                "FREQ=MONTHLY;BYMONTHDAY=0", "FREQ" }) {
            try {
                new EventRecurrence().parse(bad);
                fail(bad + " parsed");
            } catch (EventRecurrence.InvalidFormatException expected) {
                // unchecked, as its callers catch it
            }
        }
    }

    @Test
    public void dailyJumpsToTheWindowAndKeepsItsInterval() {
        // Every two days from Jan 1 gives 1, 3, 5 … 11, 13, 15, 17; the Jan 10–16 window keeps 11,
        // 13 and 15, so the series keeps its phase instead of restarting at the window.
        assertEquals(Arrays.asList("2024-01-11 10:00", "2024-01-13 10:00", "2024-01-15 10:00"),
                starts("FREQ=DAILY;INTERVAL=2", "2024-01-01 10:00", "2024-01-10 00:00", "2024-01-16 00:00", null));
    }

    @Test
    public void weeklyOnChosenDays() {
        // Jan 1, 2024 is a Monday; with an interval of two weeks the week of Jan 8 is skipped,
        // leaving Monday and Wednesday of the weeks of Jan 1 and Jan 15.
        assertEquals(Arrays.asList("2024-01-01 09:00", "2024-01-03 09:00", "2024-01-15 09:00", "2024-01-17 09:00"),
                starts("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE", "2024-01-01 09:00", "2024-01-01 00:00", "2024-01-20 00:00", null));
    }

    @Test
    public void monthlyByDaySkipsShortMonthsAndByLastDayDoesNot() {
        // A plain monthly rule from the 31st gives only months that have a 31st, so February and
        // April drop out.
        assertEquals(Arrays.asList("2024-01-31 08:00", "2024-03-31 08:00", "2024-05-31 08:00"),
                starts("FREQ=MONTHLY", "2024-01-31 08:00", "2024-01-01 00:00", "2024-06-30 00:00", null));
        // BYMONTHDAY=-1 takes each month's last day, giving 31, 29 (2024 is a leap year), 31 and
        // 30; May 31 is past the window.
        assertEquals(Arrays.asList("2024-01-31 08:00", "2024-02-29 08:00", "2024-03-31 08:00", "2024-04-30 08:00"),
                starts("FREQ=MONTHLY;BYMONTHDAY=-1", "2024-01-31 08:00", "2024-01-01 00:00", "2024-05-01 00:00", null));
    }

    @Test
    public void monthlyByWeekday() {
        // The third Tuesday, and the last Friday.
        assertEquals(Arrays.asList("2024-01-16 18:00", "2024-02-20 18:00", "2024-03-19 18:00"),
                starts("FREQ=MONTHLY;BYDAY=3TU", "2024-01-16 18:00", "2024-01-01 00:00", "2024-04-01 00:00", null));
        // The last Fridays are Jan 26, Feb 23 and Mar 29.
        assertEquals(Arrays.asList("2024-01-26 18:00", "2024-02-23 18:00", "2024-03-29 18:00"),
                starts("FREQ=MONTHLY;BYDAY=-1FR", "2024-01-26 18:00", "2024-01-01 00:00", "2024-04-01 00:00", null));
    }

    @Test
    public void yearlyOnLeapDayOnlyInLeapYears() {
        // The years 2025 to 2027 have no Feb 29 and yield nothing; 2028 does.
        assertEquals(Arrays.asList("2024-02-29 12:00", "2028-02-29 12:00"),
                starts("FREQ=YEARLY", "2024-02-29 12:00", "2024-01-01 00:00", "2030-01-01 00:00", null));
    }

    @Test
    public void untilEndsTheSeriesAndExceptionsAreSkipped() {
        // UNTIL at the end of Jan 3 stops the series after three instances, although the window
        // runs to Jan 31.
        assertEquals(Arrays.asList("2024-01-01 10:00", "2024-01-02 10:00", "2024-01-03 10:00"),
                starts("FREQ=DAILY;UNTIL=20240103T235959Z", "2024-01-01 10:00", "2024-01-01 00:00", "2024-01-31 00:00", null));
        // The exceptions are comma-separated UTC times equal to the 2nd and 4th instance starts,
        // so those two are removed; the 5th at 10:00 is still inside the window ending at 23:00.
        assertEquals(Arrays.asList("2024-01-01 10:00", "2024-01-03 10:00", "2024-01-05 10:00"),
                starts("FREQ=DAILY", "2024-01-01 10:00", "2024-01-01 00:00", "2024-01-05 23:00",
                        "20240102T100000Z,20240104T100000Z"));
    }

    /**
     * Starts of the one-hour instances of rule from start inside [from, to], all in UTC.
     */
    private static List<String> starts(String rule, String start, String from, String to, String exdate) {
        EventRecurrence recurrence = new EventRecurrence();
        recurrence.parse(rule);
        // A rule without UNTIL gives a null end date.
        Date until = recurrence.until == null ? null : SharedCalendarHelper.parseRRuleUntil(recurrence.until);
        Date startDate = date(start);
        List<String> starts = new ArrayList<>();
        // Each instance ends one hour (3,600,000 ms) after it starts.
        for (InstanceTime instance : SharedCalendarHelper.getInstances(startDate,
                new Date(startDate.getTime() + 3600000), "UTC", recurrence, until,
                SharedCalendarHelper.parseExceptions(exdate), date(from), date(to), false)) {
            starts.add(format().format(instance.getStart()));
        }
        return starts;
    }

    private static SimpleDateFormat format() {
        // A fresh formatter is made on each call; its UTC zone matches the "UTC" passed to
        // getInstances, so parsing and printing agree.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Date date(String s) {
        try {
            return format().parse(s);
        } catch (java.text.ParseException e) {
            // A parse failure becomes an AssertionError, so callers need no checked exception.
            throw new AssertionError(e);
        }
    }
}
