package com.belvomex.hubapp.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import com.android.calendar.CalendarEventModel;
import com.couchbase.lite.SavedRevision;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.data.EventAlertColumns;
import com.belvomex.hubapp.data.EventAlertDbHelper;
import com.belvomex.hubapp.shared.EventRecurrence;
import com.belvomex.hubapp.shared.InstanceTime;
import com.belvomex.hubapp.shared.SharedCalendarHelper;
import com.belvomex.hubapp.util.DocUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Reminders, next instances and device calendar rows of hub events.
 */
public class CalendarHelper {

    private CalendarHelper() {
    }

    /**
     * Milliseconds before the start at which the event's reminder fires: the stored event_alerts
     * row, else the default-reminder setting (15 minutes when unset). -1 means no reminder; null
     * is returned only for a missing document id.
     */
    public static Long getReminderOffset(HubApplication application, String docId) {
        if (TextUtils.isEmpty(docId)) {
            return null;
        }

        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = new EventAlertDbHelper(application).getReadableDatabase();
            c = db.query(EventAlertColumns.TABLE_NAME,
                    new String[]{EventAlertColumns.MILLIS_BEFORE_START},
                    EventAlertColumns.EVENT_ID + " = ?", new String[]{docId}, null, null, null);
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.releaseReference();
            }
        }

        String value = application.getPreferences().getString(
                application.getString(R.string.pref_default_reminder_key), null);
        if (value == null) {
            return TimeUnit.MINUTES.toMillis(15);
        } else if (value.equals("")) {
            return -1L;
        }
        return Long.parseLong(value, 10);
    }

    /**
     * Start in milliseconds of the first instance of a repeating event document that starts after
     * {@code after}, or null when the series has ended or its rule can't be read.
     */
    public static Long getNextInstanceMillis(HubApplication application, SavedRevision revision, long after) {
        boolean allDay = DocUtils.getBoolean(revision, "allDay", false);
        Date start = DocUtils.parseDateStringOrNull(DocUtils.getString(revision,
                allDay && revision.getProperty("allDayStartDate") != null ? "allDayStartDate" : "startDate"));
        Date end = DocUtils.parseDateStringOrNull(DocUtils.getString(revision,
                allDay && revision.getProperty("allDayEndDate") != null ? "allDayEndDate" : "endDate"));
        if (start == null) {
            return null;
        }
        if (end == null) {
            end = start;
        }

        EventRecurrence recurrence = new EventRecurrence();
        try {
            recurrence.parse(DocUtils.getString(revision, "rrule"));
        } catch (EventRecurrence.InvalidFormatException e) {
            return null;
        }
        Date until = TextUtils.isEmpty(recurrence.until) ? null
                : SharedCalendarHelper.parseRRuleUntil(recurrence.until);

        // Look a year ahead, then further, so a long interval is still found without expanding
        // a whole series at once.
        Date from = new Date(after + 1);
        for (long span = TimeUnit.DAYS.toMillis(400); span < TimeUnit.DAYS.toMillis(400 * 64); span *= 2) {
            List<InstanceTime> instances = SharedCalendarHelper.getInstances(start, end,
                    DocUtils.getString(revision, "timeZone", null), recurrence, until,
                    SharedCalendarHelper.parseExceptions(DocUtils.getString(revision, "exdate")),
                    from, new Date(after + span), allDay);
            for (InstanceTime instance : instances) {
                if (instance.getStart().getTime() > after) {
                    return instance.getStart().getTime();
                }
            }
            if (until != null && until.getTime() < after + span) {
                break;
            }
        }
        return null;
    }

    /**
     * The tag a hub's events carry in device calendar titles: "#" and the name lower-cased without
     * spaces ("My Team" gives "#myteam"), as GroupHelper.renameGroup looks for it.
     */
    public static String groupNameToTag(String groupName) {
        if (groupName == null) {
            return null;
        }
        return "#" + groupName.trim().toLowerCase(Locale.getDefault()).replace(" ", "");
    }

    /**
     * The Events columns of a model. A repeating event keeps its length in DURATION with no DTEND,
     * as the provider requires; a single event has DTEND and no rule.
     */
    public static ContentValues getContentValuesFromModel(CalendarEventModel model) {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, model.mCalendarId);
        values.put(Events.TITLE, model.mTitle);
        values.put(Events.DESCRIPTION, model.mDescription);
        values.put(Events.EVENT_LOCATION, model.mLocation);
        values.put(Events.ALL_DAY, model.mAllDay ? 1 : 0);
        values.put(Events.EVENT_TIMEZONE, model.mTimezone != null ? model.mTimezone
                : TimeZone.getDefault().getID());
        values.put(Events.DTSTART, model.mStart);
        if (model.mOrganizer != null) {
            values.put(Events.ORGANIZER, model.mOrganizer);
        }

        if (!TextUtils.isEmpty(model.mRrule)) {
            values.put(Events.RRULE, model.mRrule);
            values.put(Events.DURATION, !TextUtils.isEmpty(model.mDuration) ? model.mDuration
                    : DurationHelper.getRFC2445Duration(model.mEnd - model.mStart));
            values.putNull(Events.DTEND);
        } else {
            values.putNull(Events.RRULE);
            values.putNull(Events.DURATION);
            values.put(Events.DTEND, model.mEnd);
        }
        return values;
    }

    /**
     * Drops the time columns from an update when the times, time zone, all-day flag and rule are what the row
     * already has, so the provider keeps the row's instances and exceptions as they are.
     */
    public static void checkTimeDependentFields(CalendarEventModel original, CalendarEventModel model,
            ContentValues values) {
        long originalEnd = original.mEnd;
        if (!TextUtils.isEmpty(original.mDuration)) {
            Duration duration = new Duration();
            duration.parse(original.mDuration);
            originalEnd = duration.addTo(original.mStart);
        }

        if (model.mStart == original.mStart && model.mEnd == originalEnd
                && model.mAllDay == original.mAllDay
                && TextUtils.equals(model.mRrule, original.mRrule)
                && TextUtils.equals(model.mTimezone, original.mTimezone)) {
            values.remove(Events.DTSTART);
            values.remove(Events.DTEND);
            values.remove(Events.DURATION);
            values.remove(Events.ALL_DAY);
            values.remove(Events.RRULE);
            values.remove(Events.EVENT_TIMEZONE);
        }
    }
}
