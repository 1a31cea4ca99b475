/*
 * Serves the calendar content URIs from an in-memory SQLite database so tests can drive calendar
 * code through a ContentResolver. Each call maps its URI to a table with MATCHER and table(),
 * narrows single-row URIs to their id with where(), runs the SQL, and after a write notifies
 * observers of the events URI. A query on an instances URI first rebuilds the instances table for
 * the requested range by expanding every event, recurring ones through the app's recurrence
 * helpers. The public helpers at the end seed calendars and events through insert() and read raw
 * rows back for assertions.
 */
package com.belvomex.hubapp.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

import com.belvomex.hubapp.helper.Duration;
import com.belvomex.hubapp.shared.EventRecurrence;
import com.belvomex.hubapp.shared.InstanceTime;
import com.belvomex.hubapp.shared.SharedCalendarHelper;

import org.robolectric.Robolectric;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The device's calendar provider (authority com.android.calendar), which Robolectric lacks: calendars,
 * events, attendees and the Instances view over a SQLite database in memory. Repeating events are
 * expanded with the app's own rule code; an exception row (CONTENT_EXCEPTION_URI) cancels its instance.
 */
public class DeviceCalendarProvider extends ContentProvider {

    /**
     * URI kinds recognised by MATCHER; an unmatched URI gives NO_MATCH, which table() rejects with
     * IllegalArgumentException.
     */
    private static final int CALENDARS = 1, CALENDAR = 2, EVENTS = 3, EVENT = 4, EXCEPTION = 5,
            INSTANCES = 6, ATTENDEES = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Paths are relative to the calendar authority; each '#' matches one numeric segment, so
        // calendars/7 is CALENDAR with id 7.
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT);
        // The number here is the id of the recurring event whose instance is cancelled, not the id
        // of a new row.
        MATCHER.addURI(CalendarContract.AUTHORITY, "exception/#", EXCEPTION);
        // The two numbers are the range's begin and end in milliseconds; query() reads them as
        // path segments 2 and 3, after instances and when.
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
        MATCHER.addURI(CalendarContract.AUTHORITY, "attendees", ATTENDEES);
    }

    /**
     * Created in onCreate and the only store; all tables start empty with each provider instance.
     */
    private SQLiteDatabase mDb;

    /**
     * Creates the provider, runs onCreate and registers it under the calendar authority; tests
     * keep the returned object to use the seeding helpers.
     */
    public static DeviceCalendarProvider install() {
        return Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives a database held only in memory.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, " + Calendars.NAME + ", "
                + Calendars.CALENDAR_DISPLAY_NAME + ", " + Calendars.ACCOUNT_NAME + ", "
                + Calendars.ACCOUNT_TYPE + ", " + Calendars.OWNER_ACCOUNT + ", "
                + Calendars.CALENDAR_COLOR + " INTEGER, " + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, "
                + Calendars.VISIBLE + " INTEGER DEFAULT 1)");
        // ORIGINAL_ID and ORIGINAL_INSTANCE_TIME mark exception rows; DELETED defaults to 0, and
        // expandInstances skips rows whose deleted equals 1.
        mDb.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, " + Events._SYNC_ID + ", "
                + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + ", " + Events.DESCRIPTION + ", "
                + Events.EVENT_LOCATION + ", " + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, "
                + Events.DURATION + ", " + Events.RRULE + ", " + Events.EXDATE + ", "
                + Events.ALL_DAY + " INTEGER DEFAULT 0, " + Events.EVENT_TIMEZONE + ", "
                + Events.ORGANIZER + ", " + Events.IS_ORGANIZER + " INTEGER DEFAULT 1, "
                + Events.ORIGINAL_ID + " INTEGER, " + Events.ORIGINAL_INSTANCE_TIME + " INTEGER, "
                + Events.STATUS + " INTEGER, " + Events.DELETED + " INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY, " + Attendees.EVENT_ID
                + " INTEGER, " + Attendees.ATTENDEE_EMAIL + ")");
        // Refilled by expandInstances on each instances query; it also has a deleted column, which
        // addInstance sets to 0, so a selection on deleted works here as on events.
        mDb.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, " + Instances.EVENT_ID + " INTEGER, "
                + Instances.TITLE + ", " + Instances.BEGIN + " INTEGER, " + Instances.END + " INTEGER, "
                + Instances.START_DAY + " INTEGER, " + Instances.END_DAY + " INTEGER, "
                + Instances.CALENDAR_ID + " INTEGER, " + Instances.CALENDAR_COLOR + " INTEGER, "
                + Instances.ALL_DAY + " INTEGER, " + Instances.EVENT_TIMEZONE + ", " + Events.DELETED + " INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        // For instances/when/1000/5000 the table is refilled with instances overlapping 1000..5000
        // before the query below reads it with the caller's selection.
        if (match == INSTANCES) {
            expandInstances(Long.parseLong(uri.getPathSegments().get(2)), Long.parseLong(uri.getPathSegments().get(3)));
        }
        Cursor c = mDb.query(table(match), projection, where(uri, match, selection), selectionArgs, null, null, sortOrder);
        // Lets cursor users hear of later changes on the URI they queried.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        // Copied so the CALENDAR_ID and ORIGINAL_ID added for exceptions don't alter the caller's
        // values.
        ContentValues row = new ContentValues(values);
        if (match == EXCEPTION) {
            // A cancelled instance of the event in the path.
            long originalId = ContentUris.parseId(uri);
            // The exception row takes its original event's calendar; that event must exist,
            // because reading column 0 of an empty cursor throws.
            try (Cursor original = mDb.query("events", new String[]{Events.CALENDAR_ID}, "_id = ?",
                    new String[]{String.valueOf(originalId)}, null, null, null)) {
                original.moveToFirst();
                row.put(Events.CALENDAR_ID, original.getLong(0));
            }
            // expandInstances looks this column up both to gather cancelled times and to keep the
            // row out of the event list.
            row.put(Events.ORIGINAL_ID, originalId);
        }
        long id = mDb.insertOrThrow(table(match), null, row);
        getContext().getContentResolver().notifyChange(Events.CONTENT_URI, null);
        // Calendar inserts return calendars/<id>; every other table returns events/<id> with the
        // new row id, which addCalendar and addEvent parse back.
        return ContentUris.withAppendedId(match == CALENDARS ? Calendars.CONTENT_URI : Events.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        // Only events/# is checked: an event on a calendar below contributor access is left
        // unchanged and 0 is returned, with no change notification.
        if (match == EVENT && isReadOnly(ContentUris.parseId(uri))) {
            return 0;
        }
        int count = mDb.update(table(match), values, where(uri, match, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(Events.CONTENT_URI, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match == EVENT && isReadOnly(ContentUris.parseId(uri))) {
            return 0;
        }
        // Rows are removed outright rather than flagged through DELETED.
        int count = mDb.delete(table(match), where(uri, match, selection), selectionArgs);
        // The cascade runs for events/# even when the main delete removed nothing.
        if (match == EVENT) {
            // An event goes with its exceptions and attendees.
            mDb.delete("events", Events.ORIGINAL_ID + " = " + ContentUris.parseId(uri), null);
            mDb.delete("attendees", Attendees.EVENT_ID + " = " + ContentUris.parseId(uri), null);
        }
        getContext().getContentResolver().notifyChange(Events.CONTENT_URI, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Whether the event's calendar can't be written (below contributor access), as a holiday calendar. */
    private boolean isReadOnly(long eventId) {
        // Joins on calendar_id; an event without a matching calendar yields no row and counts as
        // writable.
        try (Cursor c = mDb.rawQuery("SELECT c." + Calendars.CALENDAR_ACCESS_LEVEL + " FROM events e JOIN calendars c"
                + " ON c._id = e.calendar_id WHERE e._id = " + eventId, null)) {
            return c.moveToFirst() && c.getInt(0) < Calendars.CAL_ACCESS_CONTRIBUTOR;
        }
    }

    private static String table(int match) {
        switch (match) {
            case CALENDARS: case CALENDAR: return "calendars";
            // Exception rows live in the events table, marked by ORIGINAL_ID.
            case EVENTS: case EVENT: case EXCEPTION: return "events";
            case INSTANCES: return "instances";
            case ATTENDEES: return "attendees";
            default: throw new IllegalArgumentException("no such table");
        }
    }

    /**
     * Example: events/42 with selection title = ? becomes _id = 42 AND (title = ?); the
     * parentheses keep an OR in the selection from escaping the id test.
     */
    private static String where(Uri uri, int match, String selection) {
        if (match != CALENDAR && match != EVENT) {
            return selection;
        }
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    /**
     * Fills the instances table with the instances of every event (not an exception row) in
     * [begin, end].
     */
    private void expandInstances(long begin, long end) {
        // Cleared first, so instances from an earlier range never remain.
        mDb.delete("instances", null, null);
        try (Cursor c = mDb.rawQuery("SELECT e._id, e.title, e.dtstart, e.dtend, e.duration, e.rrule, e.exdate,"
                + " e.allDay, e.eventTimezone, e.calendar_id, c.calendar_color FROM events e"
                + " LEFT JOIN calendars c ON c._id = e.calendar_id"
                + " WHERE e.original_id IS NULL AND e.deleted != 1", null)) {
            while (c.moveToNext()) {
                long start = c.getLong(2);
                String rrule = c.getString(5);
                if (rrule == null) {
                    // A single event is kept when it overlaps the range: with range 100..200, an
                    // event 150..250 passes (150 <= 200 and 250 >= 100), one 50..90 does not.
                    if (start <= end && c.getLong(3) >= begin) {
                        addInstance(c, start, c.getLong(3));
                    }
                    continue;
                }
                // Recurring events take their length from DURATION, not DTEND; each instance ends
                // at its start plus that length.
                Duration duration = new Duration();
                duration.parse(c.getString(4));
                EventRecurrence recurrence = new EventRecurrence();
                recurrence.parse(rrule);
                // Cancelled times are the EXDATE list plus the original instance time of every
                // exception row pointing at this event.
                Set<Long> exceptions = new HashSet<>(SharedCalendarHelper.parseExceptions(c.getString(6)));
                try (Cursor ex = mDb.query("events", new String[]{Events.ORIGINAL_INSTANCE_TIME},
                        Events.ORIGINAL_ID + " = " + c.getLong(0), null, null, null, null)) {
                    while (ex.moveToNext()) {
                        exceptions.add(ex.getLong(0));
                    }
                }
                // Passes the first instance's start and end, the event time zone, the rule, its
                // UNTIL as a Date when present, the cancelled times, the range, and whether allDay
                // equals 1.
                for (InstanceTime instance : SharedCalendarHelper.getInstances(new Date(start),
                        new Date(duration.addTo(start)), c.getString(8), recurrence,
                        recurrence.until == null ? null : SharedCalendarHelper.parseRRuleUntil(recurrence.until),
                        exceptions, new Date(begin), new Date(end), c.getInt(7) == 1)) {
                    addInstance(c, instance.getStart().getTime(), instance.getEnd().getTime());
                }
            }
        }
    }

    /**
     * Reads the event cursor by the column positions selected in expandInstances: 0 id, 1 title, 7
     * allDay, 8 time zone, 9 calendar id, 10 calendar colour.
     */
    private void addInstance(Cursor event, long begin, long end) {
        ContentValues v = new ContentValues();
        v.put(Instances.EVENT_ID, event.getLong(0));
        v.put(Instances.TITLE, event.getString(1));
        v.put(Instances.BEGIN, begin);
        v.put(Instances.END, end);
        v.put(Instances.ALL_DAY, event.getInt(7));
        v.put(Instances.EVENT_TIMEZONE, event.getString(8));
        v.put(Instances.CALENDAR_ID, event.getLong(9));
        v.put(Instances.CALENDAR_COLOR, event.getInt(10));
        v.put(Events.DELETED, 0);
        mDb.insert("instances", null, v);
    }

    /** Adds a calendar as a device account would have it; returns its id. */
    public long addCalendar(String name, int accessLevel) {
        ContentValues v = new ContentValues();
        v.put(Calendars.NAME, name);
        v.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        v.put(Calendars.ACCOUNT_NAME, "me@example.com");
        v.put(Calendars.OWNER_ACCOUNT, "me@example.com");
        v.put(Calendars.CALENDAR_COLOR, 0xFF43A047);
        v.put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
        // Goes through insert so the change notification fires as it does for the app's own
        // writes.
        return ContentUris.parseId(insert(Calendars.CONTENT_URI, v));
    }

    /** Adds a single timed event; returns its id. */
    public long addEvent(long calendarId, String title, long start, long end) {
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, calendarId);
        v.put(Events.TITLE, title);
        v.put(Events.DTSTART, start);
        v.put(Events.DTEND, end);
        v.put(Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
        return ContentUris.parseId(insert(Events.CONTENT_URI, v));
    }

    /** Every row of a table: calendars, events, attendees. */
    public Cursor rows(String table) {
        // Rows come back in _id order, which is insertion order for these tables.
        return mDb.query(table, null, null, null, null, null, "_id");
    }
}
