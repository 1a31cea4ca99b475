/*
 * Reads, creates, updates and deletes events in the Android Calendar Provider, and answers
 * questions about event instances, attendees and calendar access levels. getEvent turns one Events
 * row into an Event, rebuilding the end time from DURATION for recurring events and gathering
 * their exception rows into an EXDATE string through getExDate. addEvent and updateEvent go the
 * other way, writing DTSTART and DTEND, or for recurring events an RFC 2445 duration in place of
 * DTEND. Every provider call goes through the application context's ContentResolver, and that
 * context is the only state kept, so calls need no particular order.
 */
package com.belvomex.hubapp.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.belvomex.hubapp.helper.Duration;
import com.belvomex.hubapp.helper.DurationHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

/**
 * Responsible for accessing the local device calendars
 */
public class DeviceCalendarSet {

    private final static String TAG = "DeviceCalendar";

    /**
     * Holds the application context rather than the caller's, so a long-lived instance does not
     * keep an Activity alive.
     */
    private final Context mContext;

    // projection used for Event queries, pre-API 17
    private static final String[] GET_EVENT_PROJECTION = {
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.DURATION,
            CalendarContract.Events.RRULE,
    };

    // projection used for Event queries, API 17 and later
    // Note that this string array is almost identical to GET_EVENT_PROJECTION, but it includes
    // the extra Events.IS_ORGANIZER field.
    private static final String[] GET_EVENT_PROJECTION_V17 = {
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.DURATION,
            CalendarContract.Events.RRULE,
            CalendarContract.Events.IS_ORGANIZER,
    };

    public DeviceCalendarSet(Context context) {
        // The context passed in must be non-null, because getApplicationContext is called on it
        // right away.
        mContext = context.getApplicationContext();
    }

    /**
     * Get a specific event
     */
    public Event getEvent(long calendarId, long calendarEventId) {
        ContentResolver cr = mContext.getContentResolver();

        // Both stay null unless a row is found, so a missing id, a null cursor or any exception
        // gives the caller null.
        Cursor c = null;
        Event event = null;
        try {
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarEventId);
            // IS_ORGANIZER exists only from API 17, so older devices use the projection that does
            // not request it.
            if (Build.VERSION.SDK_INT >= 17) {
                c = cr.query(uri, GET_EVENT_PROJECTION_V17, null, null, null);
            } else {
                c = cr.query(uri, GET_EVENT_PROJECTION, null, null, null);
            }

            // The URI carries the event id, so it matches at most one row, and only the first row
            // is read; the cursor may be null if the provider cannot be reached.
            if (c != null && c.moveToNext()) {
                int nameIdx = c.getColumnIndex(CalendarContract.Events.TITLE);
                int descIdx = c.getColumnIndex(CalendarContract.Events.DESCRIPTION);
                int locationIdx = c.getColumnIndex(CalendarContract.Events.EVENT_LOCATION);
                int allDayIdx = c.getColumnIndex(CalendarContract.Events.ALL_DAY);
                int startIdx = c.getColumnIndex(CalendarContract.Events.DTSTART);
                int endIdx = c.getColumnIndex(CalendarContract.Events.DTEND);
                int durationIdx = c.getColumnIndex(CalendarContract.Events.DURATION);
                int rruleIdx = c.getColumnIndex(CalendarContract.Events.RRULE);
                // The -1 sentinel means the organizer flag is never set on devices below API 17.
                int isOrganizerIdx = -1;
                if (Build.VERSION.SDK_INT >= 17) {
                    isOrganizerIdx = c.getColumnIndex(CalendarContract.Events.IS_ORGANIZER);
                }

                event = new Event();
                event.setCalendarId(calendarId);
                event.setCalendarEventId(calendarEventId);
                event.setName(c.getString(nameIdx));
                event.setDescription(c.getString(descIdx));
                event.setLocation(c.getString(locationIdx));
                // ALL_DAY is stored as an integer, where 1 means all-day.
                event.setAllDay(c.getInt(allDayIdx) == 1);
                event.setRRule(c.getString(rruleIdx));

                long startTime = c.getLong(startIdx);
                event.setStartDate(new Date(startTime));

                // Handle the different formats used for recurring & non-recurring events.
                long endTime;
                // Rows without a recurrence rule keep their end in DTEND; recurring rows keep a
                // DURATION string instead, which is parsed and added to the start millis to get
                // the first instance's end.
                if (TextUtils.isEmpty(event.getRRule())) {
                    endTime = c.getLong(endIdx);
                } else {
                    Duration duration = new Duration();
                    duration.parse(c.getString(durationIdx));
                    endTime = duration.addTo(startTime);
                }

                // All-day events end one second before the stored end time.
                if (event.isAllDay()) {
                    // Example: an all-day event stored with start S and end S + 86,400,000 (the
                    // next midnight) is read back with end S + 86,399,000, so the end falls inside
                    // the last day rather than on the following one.
                    endTime -= 1000L;
                }

                event.setEndDate(new Date(endTime));

                if (isOrganizerIdx != -1) {
                    int organizerValue = c.getInt(isOrganizerIdx);
                    event.setOrganizerOfShareEvent((organizerValue == 1));
                }

                // For repeating events, read the excluded instances (if any).
                if (!TextUtils.isEmpty(event.getRRule())) {
                    // getExDate runs a second provider query while this cursor is still open, and
                    // it returns null when there are no exception rows.
                    event.setExDate(getExDate(calendarEventId));
                }

            }
        } catch (Exception e) {
            // Any failure, such as a missing column or an unparsable duration, is logged and turns
            // into a null result; the finally block closes the cursor on every path.
            Log.e(TAG, "Couldn't get device event " + calendarEventId, e);
            event = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return event;
    }

    /**
     * Add an event to the device calendar
     * @return id of the new event
     */
    public long addEvent(long calId, Event event) {
        // No event id is put, because the provider assigns the row id on insert.
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calId);
        values.put(CalendarContract.Events.TITLE, event.getName());
        values.put(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
        values.put(CalendarContract.Events.DESCRIPTION, event.getDescription());

        if (event.isAllDay()) {
            // All-day events are tagged with the UTC zone and the ALL_DAY flag, while the start
            // and end millis are written just as the Event holds them, the same as in the timed
            // branch.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").getID());
            values.put(CalendarContract.Events.ALL_DAY, true);

            values.put(CalendarContract.Events.DTSTART, event.getStartDate().getTime());
            values.put(CalendarContract.Events.DTEND, event.getEndDate().getTime());
        } else {
            // Timed events take the device's current default zone.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

            values.put(CalendarContract.Events.DTSTART, event.getStartDate().getTime());
            values.put(CalendarContract.Events.DTEND, event.getEndDate().getTime());
        }

        if (!TextUtils.isEmpty(event.getRRule())) {
            // Store the RRULE; recurring events use DURATION instead of DTEND.
            values.put(CalendarContract.Events.RRULE, event.getRRule());
            // The duration is derived from the two values just put. Example: start 0 and end
            // 5,400,000 give 5,400,000 ms (90 minutes), which DurationHelper turns into a duration
            // string before DTEND is cleared; getEvent reverses this by adding the parsed duration
            // back to DTSTART.
            long duration = values.getAsLong(CalendarContract.Events.DTEND) - values.getAsLong(CalendarContract.Events.DTSTART);
            values.put(CalendarContract.Events.DURATION, DurationHelper.getRFC2445Duration(duration));
            values.put(CalendarContract.Events.DTEND, (Long) null);
        }

        ContentResolver cr = mContext.getContentResolver();
        // The returned URI ends with the new row id; if the provider returns null, the next line
        // throws a NullPointerException.
        Uri result = cr.insert(CalendarContract.Events.CONTENT_URI, values);

        return Long.parseLong(result.getLastPathSegment());
    }

    /**
     * Update the calendar event values
     */
    public void updateEvent(Event event) {
        // The calendar id is not written, so an update keeps the event in its current calendar.
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, event.getName());
        values.put(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
        values.put(CalendarContract.Events.DESCRIPTION, event.getDescription());

        if (event.isAllDay()) {
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").getID());
            values.put(CalendarContract.Events.ALL_DAY, true);

            values.put(CalendarContract.Events.DTSTART, event.getStartDate().getTime());
            values.put(CalendarContract.Events.DTEND, event.getEndDate().getTime());
        } else {
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

            values.put(CalendarContract.Events.DTSTART, event.getStartDate().getTime());
            values.put(CalendarContract.Events.DTEND, event.getEndDate().getTime());
        }

        if (!TextUtils.isEmpty(event.getRRule())) {
            // Store the RRULE; recurring events use DURATION instead of DTEND.
            values.put(CalendarContract.Events.RRULE, event.getRRule());
            long duration = values.getAsLong(CalendarContract.Events.DTEND) - values.getAsLong(CalendarContract.Events.DTSTART);
            values.put(CalendarContract.Events.DURATION, DurationHelper.getRFC2445Duration(duration));
            values.put(CalendarContract.Events.DTEND, (Long) null);
            // The event's EXDATE is written as held, so a null value clears any excluded instances
            // on the row.
            values.put(CalendarContract.Events.EXDATE, event.getExDate());
        } else {
            // Clear RRULE/DURATION/EXDATE when the event does not repeat.
            values.put(CalendarContract.Events.RRULE, (String) null);
            // Writing explicit nulls rather than leaving the keys out overwrites a rule left over
            // from when the event repeated, and the DTEND put above then carries the end time.
            values.put(CalendarContract.Events.DURATION, (String) null);
            values.put(CalendarContract.Events.EXDATE, (String) null);
        }

        // The row is chosen only by the event's provider id.
        Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.getCalendarEventId());

        // send it!
        try {
            // Only SQLiteException is caught and logged; other exceptions reach the caller, and
            // the count of updated rows is ignored.
            mContext.getContentResolver().update(updateUri, values, null, null);
        } catch (SQLiteException exc) {
            Log.e(TAG, "failed to update calendar event", exc);
        }
    }

    /**
     * Delete event on device.
     */
    public void deleteEvent(Event event) {
        deleteEvent(event.getCalendarEventId());
    }

    /**
     * Delete event on device.
     */
    public void deleteEvent(long calendarEventId) {
        // Ids of zero or below mark events never stored on the device, so nothing is deleted for
        // them. Example: an id of 0 skips the call, while 15 deletes row 15.
        if (calendarEventId > 0) {
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarEventId);
            mContext.getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * Delete an instance of an event.  This is used to delete a single instance
     * of a repeating event.
     */
    public void deleteInstance(Event event, Date instanceDate) {
        // Does nothing for a null event or date, or for an event with no positive provider id.
        if ((event != null) && (event.getCalendarEventId() > 0) && (instanceDate != null)) {
            ContentValues values = new ContentValues();
            // The instance to delete
            values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, instanceDate.getTime());
            // Inserting a canceled exception row keyed by the instance's original start time hides
            // that single occurrence and leaves the rest of the series in place; getExDate later
            // finds such rows through their ORIGINAL_ID.
            values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
            Uri exceptionUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_EXCEPTION_URI, event.getCalendarEventId());
            Uri rowUri = mContext.getContentResolver().insert(exceptionUri, values);
            // The result URI is logged only when debug logging is enabled for this tag.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Deleted instance of event; result URI: " + rowUri);
            }
        }
    }

    /**
     * Builds and returns a Cursor that queries the Instances table for all event instances
     * between the given start and end times, for the given set of calendars, ordered by
     * begin time. Returns null if the query fails.
     */
    public Cursor queryEvents(Set<Long> calendarIds, Date start, Date end) {
        String[] projection = new String[] {
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.START_DAY,
            CalendarContract.Instances.END_DAY,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.CALENDAR_COLOR,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.EVENT_TIMEZONE,
        };

        // The calendar ids are Long values, so they are appended as plain digits in an IN list.
        // Example: ids {3, 7} give "calendar_id in (3, 7) AND deleted != 1".
        StringBuilder builder = new StringBuilder();
        builder.append(CalendarContract.Instances.CALENDAR_ID);
        builder.append(" in (");
        // The first flag keeps a comma from being written before the first id.
        boolean first = true;
        for (Long calendarId : calendarIds) {
            if (first) {
                first = false;
            } else {
                builder.append(", ");
            }

            builder.append(calendarId);
        }
        builder.append(") AND ");
        builder.append(CalendarContract.Events.DELETED);
        builder.append(" != 1");
        String selection = builder.toString();

        // Sorting by BEGIN returns instances in ascending start order.
        String sortOrder = CalendarContract.Instances.BEGIN;

        // The Instances URI takes the window's begin and end millis as two path segments, and the
        // provider expands recurring events into the instances that fall in that window.
        Uri.Builder uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(uriBuilder, start.getTime());
        ContentUris.appendId(uriBuilder, end.getTime());

        Cursor cursor = null;
        ContentResolver cr = mContext.getContentResolver();
        // A SQLiteException, whether thrown directly or wrapped as the cause, is also sent to
        // Crashlytics; every exception is logged and leaves the result null.
        try {
            cursor = cr.query(uriBuilder.build(), projection, selection, null, sortOrder);
        } catch (Exception ex) {
            if (ex instanceof SQLiteException) {
                Crashlytics.logException(ex);
            } else if (ex.getCause() instanceof SQLiteException) {
                Crashlytics.logException(ex);
            }
            Log.e(TAG, "failed to query events on device", ex);
        }

        // The caller owns the returned cursor and must close it.
        return cursor;
    }

    /**
     * Returns true if the event has attendees
     */
    public boolean doesEventHaveAttendees(Event event) {
        boolean hasAttendees = false;
        // Events with no positive provider id are reported as having no attendees, with no query
        // run.
        if (event.getCalendarEventId() > 0) {
            Cursor cursor = CalendarContract.Attendees.query(mContext.getContentResolver(), event.getCalendarEventId(),
                    new String[]{CalendarContract.Attendees.ATTENDEE_EMAIL});
            try {
                // Any attendee row at all counts, whatever its email value.
                if (cursor != null && cursor.getCount() > 0) {
                    hasAttendees = true;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return hasAttendees;
    }

    /**
     * Return true if calendar is readonly
     */
    public boolean isCalendarReadOnly(long calendarId) {
        //
        // CAL_ACCESS_ROOT          800
        // CAL_ACCESS_OWNER         700
        // CAL_ACCESS_EDITOR        600
        // CAL_ACCESS_CONTRIBUTOR   500
        // CAL_ACCESS_RESPOND       300
        // CAL_ACCESS_READ          200
        // CAL_ACCESS_FREEBUSY      100
        // CAL_ACCESS_NONE          0
        //
        boolean readOnly = true;
        // The result starts as read-only, so an unknown calendar id or a null cursor reads as
        // read-only.
        Cursor cursor = null;
        try {
            String[] projection = new String[] {
                    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL
            };
            // The id is a long, so concatenating it yields a plain numeric comparison.
            String selection = CalendarContract.Calendars._ID + " = " + calendarId;
            cursor = mContext.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, selection, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    // Column 0 is the access level, the only column in the projection.
                    int accessLevel = cursor.getInt(0);
                    // Only these four exact levels (contributor 500 and up) count as writable.
                    // Example: 600 gives false, while 300, 200, 100 or 0 leave it true.
                    if ((accessLevel == CalendarContract.Calendars.CAL_ACCESS_OWNER) ||
                            (accessLevel == CalendarContract.Calendars.CAL_ACCESS_ROOT) ||
                            (accessLevel == CalendarContract.Calendars.CAL_ACCESS_EDITOR) ||
                            (accessLevel == CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)) {
                        readOnly = false;
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return readOnly;
    }


    /**
     * Build the exDate list from the provider's exception rows for the event.
     */
    private String getExDate(long eventId) {
        StringBuilder builder = new StringBuilder();
        // Each instance time is formatted in UTC in the compact date-T-time-Z form that EXDATE
        // values use.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        TimeZone tz = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(tz);
        String[] projection = new String[] { CalendarContract.Events.ORIGINAL_INSTANCE_TIME };
        // Exception rows carry the id of the recurring event they belong to in ORIGINAL_ID, so
        // this finds every exception for the event.
        String selection = CalendarContract.Events.ORIGINAL_ID + " = ?"; // original id is set for exceptions
        String[] selectionArgs = new String[] { String.valueOf(eventId) };
        // Sorting by original instance time keeps the resulting list in ascending time order.
        String sortOrder = CalendarContract.Events.ORIGINAL_INSTANCE_TIME;

        // query original instance time for the events that are exceptions
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
            // A null cursor produces null, just as an event with no exceptions does.
            if (cursor == null) {
                return null;
            }

            while (cursor.moveToNext()) {
                // Entries are joined by commas, with none before the first.
                if (builder.length() > 0) {
                    builder.append(",");
                }
                // getColumnIndexOrThrow throws IllegalArgumentException if the column is missing;
                // getEvent catches that and returns null.
                long originalInstanceTime = cursor.getLong(cursor.getColumnIndexOrThrow(CalendarContract.Events.ORIGINAL_INSTANCE_TIME));
                Date date = new Date(originalInstanceTime);
                builder.append(sdf.format(date));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // No exception rows gives null rather than an empty string, so getEvent stores a null
        // EXDATE.
        if (builder.length() == 0) {
            return null;
        }

        return builder.toString();
    }
}
