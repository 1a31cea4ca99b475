/*
 * Reconciles each event document in the local Couchbase Lite database with one row of a single
 * Android calendar, using the calendar content provider. For each document from the Event/all
 * view, clean first settles an event id in three tiers. It uses the id stored for this user and
 * device if that row still exists, else a provider row matching the document's title, location,
 * dates, recurrence and notes, else a newly inserted row. It writes that id back into the
 * document's devices map when it changed, and can then delete other rows matching the same
 * document. Only clean acquires and releases mContentProvider, so the private helpers may run only
 * inside clean, and a static lock keeps runs from overlapping.
 */
package com.belvomex.hubapp.calendar;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.belvomex.hubapp.helper.CalendarHelper;
import com.belvomex.hubapp.log.RemoteLogger;
import com.belvomex.hubapp.shared.EventRecurrence;
import com.belvomex.hubapp.util.DocUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class CalendarCleaner {

    private static final String TAG = "CalendarCleaner";

    private final Context mContext;
    /**
     * mDeviceId is this device's ANDROID_ID, set in the constructor; together with mUserId it keys
     * the per-device entry under a document's devices map.
     */
    private final String mUserId, mDeviceId;
    /**
     * Calendar row the events belong to; clean does nothing unless it is positive, and it scopes
     * every existence query, match query, insert and delete.
     */
    private final long mCalendarId;
    private final Database mDatabase;
    private final RemoteLogger mLogger;

    /**
     * Provider client held only while clean runs and null outside it, so helpers that use it must
     * not be called from anywhere else.
     */
    private ContentProviderClient mContentProvider;

    /**
     * Static, so it serializes clean across every instance in the process, not just this one.
     */
    private static final Object sLock = new Object();

    public CalendarCleaner(Context context, String userId, long calendarId, Database database, RemoteLogger
            logger) {
        mContext = context;
        mUserId = userId;
        mCalendarId = calendarId;
        mDatabase = database;
        mLogger = logger;

        mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * With deleteDupes set, after each document's id is settled, other rows in the calendar that
     * match that document are deleted. With mCalendarId zero or negative nothing is queried.
     */
    public void clean(boolean deleteDupes) {
        synchronized (sLock) {
            if (mCalendarId > 0) {
                try {
                    ContentResolver cr = mContext.getContentResolver();
                    // Acquired before any helper runs, because eventExists, findMatchingEventIds,
                    // createCalendarEvent and deleteDupes all go through mContentProvider.
                    mContentProvider = cr.acquireContentProviderClient(CalendarContract.Events.CONTENT_URI);
                    List<Map<String, Object>> events = getAllEvents();
                    // A null list means the view query failed; the run then ends without touching
                    // the calendar.
                    if (events != null) {
                        for (Map<String, Object> document : getAllEvents()) {
                            cleanCalendarForDocument(document, deleteDupes);
                        }
                    }
                } finally {
                    // Released in finally so an exception while processing a document still frees
                    // the client, and reset to null so no later call uses a released client.
                    if (mContentProvider != null) {
                        mContentProvider.release();
                        mContentProvider = null;
                    }
                }

                Log.d(TAG, "Calendar clean finished.");
            }
        }
    }

    /**
     * Order matters: the id is resolved first and saved to the document. deleteDupes reads the
     * refreshed map, so the chosen row is the one it excludes from deletion.
     */
    private void cleanCalendarForDocument(Map<String, Object> document, boolean deleteDupes) {
        Log.d(TAG, "Checking document " + document.get("_id"));

        long eventId = newOrExistingEventId(document);
        Map<String, Object> map = maybeUpdateEventId(document, eventId);
        if (deleteDupes) {
            deleteDupes(map);
        }
    }

    /**
     * Reads every row of the existing Event/all view. Prefetch makes each row carry its document's
     * properties, which are returned as plain maps; returns null if the query throws.
     */
    private List<Map<String, Object>> getAllEvents() {
        View all = mDatabase.getExistingView("Event/all");
        Query query = all.createQuery();
        query.setPrefetch(true);
        QueryEnumerator enm;
        try {
            enm = query.run();
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Couldn't query events", e);
            return null;
        }

        List<Map<String, Object>> docProperties = new ArrayList<Map<String, Object>>(enm.getCount());
        for (QueryRow qr : enm) {
            docProperties.add(qr.getDocumentProperties());
        }

        return docProperties;
    }

    /**
     * Cheapest first: a stored id is trusted only if its row is still present and undeleted in
     * this calendar, and a content match is reused before a new row is inserted. Returns 0 when
     * nothing succeeds, for example when the document has no parseable start date.
     */
    private long newOrExistingEventId(Map<String, Object> document) {
        long eventId = getEventIdFromDocument(document);

        if (eventId > 0 && eventExists(eventId)) {
            Log.d(TAG, "Found existing event ID " + eventId);
        } else {
            Log.d(TAG, "Didn't find existing calendar event for " + document.get("_id"));

            eventId = findMatchingEvent(document);
            if (eventId > 0) {
                Log.d(TAG, "Using existing calendar event " + eventId + " for document " + document.get("_id"));
            } else {
                Log.d(TAG, "Creating new calendar event for document " + document.get("_id"));
                eventId = createCalendarEvent(document);
            }
        }

        return eventId;
    }

    /**
     * Inserts a provider row built from the document and returns its id. Returns 0 when the start
     * date is missing, a date can't be parsed, or the insert throws. The title carries the group
     * hashtag, built the same way findMatchingEventIds builds it, so a later run can find this
     * row.
     */
    private long createCalendarEvent(Map<String, Object> eventRevision) {
        long eventId;
        // This lenient parse only decides whether to create at all; the strict parses below still
        // return 0 on a bad start or end string.
        Date startDate = DocUtils.parseDateStringOrNull((String) eventRevision.get("startDate"));
        if (startDate == null) {
            Log.w(TAG, "calendar event " + eventRevision.get("_id") + " has null start date");
            eventId = 0;
        } else {
            ContentValues cv = new ContentValues();
            cv.put(CalendarContract.Events.CALENDAR_ID, mCalendarId);
            cv.put(CalendarContract.Events.TITLE, getTitleWithHashtags(eventRevision));
            if (eventRevision.get("notes") != null) {
                cv.put(CalendarContract.Events.DESCRIPTION, (String) eventRevision.get("notes"));
            }
            if (eventRevision.get("location") != null) {
                cv.put(CalendarContract.Events.EVENT_LOCATION, (String) eventRevision.get("location"));
            }

            // add the start & end date into event
            try {
                cv.put(CalendarContract.Events.DTSTART, DocUtils.parseDateString((String) eventRevision
                        .get("startDate")).getTime());
                cv.put(CalendarContract.Events.DTEND, DocUtils.parseDateString((String) eventRevision
                        .get("endDate")).getTime());
            } catch (ParseException e) {
                Log.w(TAG, "Failed to parse date", e);
                return 0;
            }
            // Timed events use the device's current zone; the all-day branch below overrides it.
            cv.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

            // Add the reoccurrence rule
            if (!TextUtils.isEmpty(((String) eventRevision.get("rrule")))) {
                cv.put(CalendarContract.Events.RRULE, (String) eventRevision.get("rrule"));
            }

            // An allDay value, when present, must be a Boolean; false or absent leaves a timed
            // event.
            if ((eventRevision.get("allDay") != null) && ((Boolean) eventRevision.get("allDay"))) {
                cv.put(CalendarContract.Events.ALL_DAY, true);
                cv.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC"); // all day events always UTC

                // With explicit all-day dates, the start becomes midnight UTC of the start day,
                // and the end becomes one second before midnight UTC after the end day. For an end
                // day D the stored end is 23:59:59 UTC on D.
                if ((eventRevision.get("allDayStartDate") != null) && (eventRevision.get("allDayEndDate") != null)) {
                    try {
                        Date allDayStartDate = DocUtils.parseDateString((String) eventRevision.get("allDayStartDate"));
                        Calendar expectedStartTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        expectedStartTime.setTime(allDayStartDate);
                        expectedStartTime.set(Calendar.HOUR_OF_DAY, 0);
                        expectedStartTime.set(Calendar.MINUTE, 0);
                        expectedStartTime.set(Calendar.SECOND, 0);
                        expectedStartTime.set(Calendar.MILLISECOND, 0);
                        cv.put(CalendarContract.Events.DTSTART, expectedStartTime.getTimeInMillis());

                        Date allDayEndDate = DocUtils.parseDateString((String) eventRevision.get("allDayEndDate"));
                        Calendar expectedEndTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        expectedEndTime.setTime(allDayEndDate);
                        expectedEndTime.add(Calendar.DAY_OF_MONTH, 1);
                        expectedEndTime.set(Calendar.HOUR_OF_DAY, 0);
                        expectedEndTime.set(Calendar.MINUTE, 0);
                        expectedEndTime.set(Calendar.SECOND, 0);
                        expectedEndTime.set(Calendar.MILLISECOND, 0);
                        expectedEndTime.add(Calendar.SECOND, -1);
                        cv.put(CalendarContract.Events.DTEND, expectedEndTime.getTimeInMillis());
                    } catch (ParseException e) {
                        Log.w(TAG, "Failed to parse all day date", e);
                        return 0;
                    }
                } else {

                    // Without explicit all-day dates, start and end come from startDate and
                    // endDate. Each is moved to midnight using Calendar.getInstance, which works
                    // in the device's default zone.
                    Date endDate;
                    try {
                        endDate = DocUtils.parseDateString((String) eventRevision.get("endDate"));
                    } catch (ParseException e) {
                        Log.w(TAG, "Couldn't parse end date", e);
                        return 0;
                    }

                    TimeZone tz = TimeZone.getTimeZone("UTC");

                    //mStartDateTime in UTC
                    Calendar expectedStartTime = Calendar.getInstance();
                    expectedStartTime.setTime(startDate);
                    expectedStartTime.add(Calendar.MILLISECOND, tz.getOffset(expectedStartTime.getTimeInMillis()));
                    expectedStartTime.set(Calendar.HOUR_OF_DAY, 0);
                    expectedStartTime.set(Calendar.MINUTE, 0);
                    expectedStartTime.set(Calendar.SECOND, 0);
                    expectedStartTime.set(Calendar.MILLISECOND, 0);

                    Calendar expectedEndTime = Calendar.getInstance();
                    expectedEndTime.setTime(endDate);
                    expectedEndTime.add(Calendar.MILLISECOND, tz.getOffset(expectedEndTime.getTimeInMillis()));
                    expectedEndTime.set(Calendar.HOUR_OF_DAY, 0);
                    expectedEndTime.set(Calendar.MINUTE, 0);
                    expectedEndTime.set(Calendar.SECOND, 0);
                    expectedEndTime.set(Calendar.MILLISECOND, 0);

                    cv.put(CalendarContract.Events.DTSTART, expectedStartTime.getTimeInMillis());
                    cv.put(CalendarContract.Events.DTEND, expectedEndTime.getTimeInMillis());
                }
            }

            try {
                // The provider returns the new row's content URI, whose last path segment is the
                // event id.
                Uri uri = mContentProvider.insert(CalendarContract.Events.CONTENT_URI, cv);
                eventId = ContentUris.parseId(uri);
            } catch (IllegalArgumentException e) {
                mLogger.log(Log.ERROR, TAG, "failed to create local calendar event "
                        + DocUtils.getString(eventRevision, "_id", ""), e);
                eventId = 0;
            } catch(RemoteException e) {
                Log.e(TAG, "Couldn't create calendar event", e);
                eventId = 0;
            }
        }

        return eventId;
    }


    /**
     * Walks devices, then mUserId, then mDeviceId, then event_id. A missing or non-map level gives
     * 0, which callers treat as no linked event.
     */
    private long getEventIdFromDocument(Map<String, Object> document) {
        Object devices = document.get("devices");
        if (devices instanceof Map) {
            Object thisUser = ((Map) devices).get(mUserId);
            if (thisUser instanceof Map) {
                Object thisDevice = ((Map) thisUser).get(mDeviceId);
                if (thisDevice instanceof Map) {
                    return ((Number) ((Map) thisDevice).get("event_id")).longValue();
                }
            }
        }
        return 0;
    }

    /**
     * Counts rows with this id in this calendar that are not flagged deleted. A RemoteException
     * counts as not existing, which sends the caller on to matching or creating.
     */
    private boolean eventExists(long eventId) {
        String[] projection = {CalendarContract.Events._ID};
        String selection = CalendarContract.Events.DELETED + " != 1 AND "
                + CalendarContract.Events.CALENDAR_ID + "=? AND "
                + CalendarContract.Events._ID + "=? AND "
                + CalendarContract.Events.DELETED + " != 1";
        String[] selectionArgs = {String.valueOf(mCalendarId), String.valueOf(eventId)};

        boolean exists;
        Cursor cursor = null;
        try {
            cursor = mContentProvider.query(CalendarContract.Events.CONTENT_URI, projection, selection,
                    selectionArgs, null);
            exists = cursor.getCount() > 0;
        } catch (RemoteException e) {
            Log.wtf(TAG, "Couldn't query events to check existence", e);
            exists = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Returns one of the matching ids, in HashSet iteration order rather than, say, the lowest id,
     * or 0 when nothing matches.
     */
    private long findMatchingEvent(Map<String, Object> event) {
        Set<Long> ids = findMatchingEventIds(event);
        Long[] array = new Long[ids.size()];
        return ids.isEmpty() ? 0 : ids.toArray(array)[0];
    }

    /**
     * Text values are bound as ? arguments, while the calendar id and millisecond dates are
     * appended as numeric literals, so each ? has exactly one selectionArgs entry, in order. A row
     * must be undeleted and match title, location, start, end (non-repeating events only) and
     * description. Recurring candidates are then filtered in Java by doRrulesMatch.
     */
    private Set<Long> findMatchingEventIds(Map<String, Object> event) {
        StringBuilder selectionBuilder = new StringBuilder()
                .append(CalendarContract.Events.DELETED)
                .append(" != 1");
        List<String> selectionArgs = new ArrayList<>();

        // Always match calendar id
        selectionBuilder.append(" AND ")
                .append(CalendarContract.Events.CALENDAR_ID)
                .append(" = ")
                .append(mCalendarId);

        // Title has to match
        selectionBuilder.append(" AND ")
                .append(CalendarContract.Events.TITLE)
                .append(" = ?");
        selectionArgs.add(getTitleWithHashtags(event));

        // Location has to match; an empty location also matches a missing one
        String location = (String) event.get("location");
        selectionBuilder.append(" AND (")
                .append(CalendarContract.Events.EVENT_LOCATION)
                .append(" = ?");
        // Example: no location gives (eventLocation = ? OR eventLocation IS NULL) with argument
        // "", so rows saved with either form match.
        if (TextUtils.isEmpty(location)) {
            selectionBuilder.append(" OR ")
                    .append(CalendarContract.Events.EVENT_LOCATION)
                    .append(" IS NULL)");
            selectionArgs.add("");
        } else {
            selectionBuilder.append(")");
            selectionArgs.add(location);
        }

        // Reoccurrences have to match
        String rrule = (String) event.get("rrule");
        // With no rule, only rows whose RRULE is empty or NULL pass.
        if (TextUtils.isEmpty(rrule)) {
            selectionBuilder.append(" AND (")
                    .append(CalendarContract.Events.RRULE)
                    .append(" = ?");
            selectionBuilder.append(" OR ")
                    .append(CalendarContract.Events.RRULE)
                    .append(" IS NULL)");
            selectionArgs.add("");
        } else {
            // With a rule, any row whose RRULE is non-null passes here. The real comparison runs
            // per row in doRrulesMatch, because equivalent rules can differ as strings.
            selectionBuilder.append(" AND (")
                    .append(CalendarContract.Events.RRULE)
                    .append(" != ?");
            selectionBuilder.append(" OR ")
                    .append(CalendarContract.Events.RRULE)
                    .append(" IS NOT NULL)");
            selectionArgs.add("");
        }

        // Match the start date, and the end date only for non-repeating events.
        try {
            Date startDate = DocUtils.parseDateString((String) event.get("startDate"));
            Date endDate = DocUtils.parseDateString((String) event.get("endDate"));
            // For all-day documents, explicit all-day dates replace the timed ones when present,
            // and the end gets one second added.
            if (Boolean.TRUE.equals(event.get("allDay"))) {
                Date allDayStart = DocUtils.parseDateStringOrNull((String) event.get("allDayStartDate"));
                if (allDayStart != null) {
                    startDate = allDayStart;
                }
                Date allDayEnd = DocUtils.parseDateStringOrNull((String) event.get("allDayEndDate"));
                if (allDayEnd != null) {
                    endDate = new Date(allDayEnd.getTime() + 1000);
                }
            }
            selectionBuilder.append(" AND ")
                    .append(CalendarContract.Events.DTSTART)
                    .append(" = ")
                    .append(startDate.getTime());
            // Recurring rows are matched on start only; DTEND is left out of their filter.
            if (TextUtils.isEmpty(rrule)) {
                selectionBuilder.append(" AND ")
                        .append(CalendarContract.Events.DTEND)
                        .append(" = ")
                        .append(endDate.getTime());
            }
        } catch (ParseException e) {
            Log.w(TAG, "Couldn't parse date in document " + event.get("_id"), e);
            return Collections.emptySet();
        }

        // Description has to match
        String description = (String) event.get("notes");
        selectionBuilder.append(" AND (")
                .append(CalendarContract.Events.DESCRIPTION)
                .append(" = ?");
        if (TextUtils.isEmpty(description)) {
            selectionBuilder.append(" OR ")
                    .append(CalendarContract.Events.DESCRIPTION)
                    .append(" IS NULL)");

            selectionArgs.add("");
        } else {
            selectionBuilder.append(")");
            selectionArgs.add(description);
        }

        Set<Long> result;
        Cursor cursor = null;
        try {
            String[] projection = {CalendarContract.Events._ID, CalendarContract.Events.RRULE};
            String[] array = new String[selectionArgs.size()];
            cursor = mContentProvider.query(CalendarContract.Events.CONTENT_URI, projection,
                    selectionBuilder.toString(), selectionArgs.toArray(array), null);
            // Column 0 is _ID and column 1 is RRULE, following the projection.
            if (cursor != null && cursor.getCount() != 0) {
                result = new HashSet<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    boolean doesMatch = true;
                    if (!TextUtils.isEmpty(rrule)) {
                        doesMatch = doRrulesMatch(rrule, cursor.getString(1));
                        Log.d(TAG, String.format("%s == %s : %b", rrule, cursor.getString(1), doesMatch));
                    }
                    if (doesMatch) {
                        result.add(cursor.getLong(0));
                    }
                }
            } else {
                result = Collections.emptySet();
            }
        } catch (RemoteException e) {
            // A RemoteException gives no matches.
            Log.wtf(TAG, "Calendar provider is remote??", e);
            result = Collections.emptySet();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Compares the parsed forms rather than the raw strings. A string on either side that fails to
     * parse means no match.
     */
    private boolean doRrulesMatch(String rruleString1, String rruleString2) {
        try {
            EventRecurrence rrule1 = new EventRecurrence();
            rrule1.parse(rruleString1);

            EventRecurrence rrule2 = new EventRecurrence();
            rrule2.parse(rruleString2);

            // Both sides get the same defaults for an unset interval and week start before equals,
            // so a rule omitting them equals one stating the defaults, for example no INTERVAL
            // versus INTERVAL=1.
            for (EventRecurrence rrule : new EventRecurrence[] {rrule1, rrule2}) {
                if (rrule.interval == 0) {
                    // FIXME handling EventRecurrence time constants properly woud be really nice
                    rrule.interval = 1;
                }
                //noinspection ResourceType
                if (rrule.wkst == 0) {
                    // Week starts on Monday by default
                    rrule.wkst = 131072;
                }
            }

            return rrule1.equals(rrule2);
        } catch (EventRecurrence.InvalidFormatException e) {
            Log.w(TAG, "Bad rrule (one of " + rruleString1 + " or " + rruleString2 + ")", e);
            return false;
        }
    }

    /**
     * Writes the id into the stored document only when it is non-zero and differs from the
     * recorded one. It then returns the saved revision's properties, so later steps see the new
     * id. If the document is gone, the input map is returned unchanged.
     */
    private Map<String, Object> maybeUpdateEventId(Map<String, Object> document, long eventId) {
        if (eventId != 0 && eventId != getEventIdFromDocument(document)) {
            Document doc = mDatabase.getExistingDocument((String) document.get("_id"));
            if (doc == null) {
                Log.w(TAG, "Couldn't find event document " + document.get("_id"));
            } else {
                updateDocumentEventId(doc, eventId);
                document = doc.getCurrentRevision().getProperties();
            }
        }
        return document;
    }

    /**
     * Creates the devices, user and device maps as needed and sets calendar_id and event_id for
     * this pair, keeping any other keys already in the device entry. Returning true lets Couchbase
     * Lite save the revision; a failed save is only logged.
     */
    private void updateDocumentEventId(Document document, final long newEventId) {
        // Store the calendar and event id for this user and device
        try {
            document.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision newRevision) {
                    Map<String, Object> devices = (Map) newRevision.getProperty("devices");
                    if (devices == null) {
                        devices = new HashMap<String, Object>();
                        newRevision.getProperties().put("devices", devices);
                    }
                    Map<String, Object> map = (Map) devices.get(mUserId);
                    if (map == null) {
                        map = new HashMap<String, Object>();
                        devices.put(mUserId, map);
                    }

                    Map<String, Object> calendarDetails = (Map) map.get(mDeviceId);
                    if (calendarDetails == null) {
                        calendarDetails = new HashMap<String, Object>();
                    }
                    calendarDetails.put("calendar_id", mCalendarId);
                    calendarDetails.put("event_id", newEventId);

                    // Needed when calendarDetails was just created above, since until here it
                    // isn't attached to map.
                    map.put(mDeviceId, calendarDetails);

                    return true;
                }
            });
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Error updating event document", e);
        }
    }

    /**
     * Deletes every row in this calendar that matches the document, except the one linked to it.
     * The link check also matters because removing id 0 removes nothing, which would leave every
     * match to be deleted.
     */
    private void deleteDupes(Map<String, Object> document) {
        long eventId = getEventIdFromDocument(document);
        if (eventId != 0) { // If we didn't associate this document with an event re-querying is pointless
            Set<Long> dupeIds = findMatchingEventIds(document);
            dupeIds.remove(eventId);
            if (!dupeIds.isEmpty()) {
                Log.d(TAG, "Deleting " + dupeIds.size() + " dupes of document " + document.get("_id") + " ("
                        + document.get("title") + ")");
                for (long id : dupeIds) {
                    try {
                        // The delete is scoped by calendar id as well as row id.
                        String selection = CalendarContract.Events._ID + " = ? AND " + CalendarContract.Events
                                .CALENDAR_ID + " = ?";
                        String[] selectionArgs = {String.valueOf(id), String.valueOf(mCalendarId)};
                        mContentProvider.delete(CalendarContract.Events.CONTENT_URI, selection, selectionArgs);
                    } catch (RemoteException e) {
                        Log.e(TAG, "Couldn't delete duplicate calendar event", e);
                    }
                }
            }
        }
    }

    /**
     * Uses only the first group id: that group document's name is turned into a tag by
     * CalendarHelper. Returns null when there are no groups or the group document is absent.
     */
    private String getHashtag(Map<String, Object> event) {
        List<String> groupIds = (List<String>) event.get("groupIds");
        if (groupIds != null && !groupIds.isEmpty()) {
            String firstId = groupIds.get(0);
            Document doc = mDatabase.getExistingDocument(firstId);
            if (doc != null) {
                String groupName = (String) doc.getProperty("name");
                return CalendarHelper.groupNameToTag(groupName);
            }
        }
        return null;
    }

    /**
     * Reads the document title under the provider's title column name and appends a space and the
     * tag when there is one. Creation and matching both use this, so their titles agree.
     */
    private String getTitleWithHashtags(Map<String, Object> event) {
        String title = (String) event.get(CalendarContract.Events.TITLE);
        String tag = getHashtag(event);
        if (tag != null) {
            title += " " + tag;
        }
        return title;
    }
}
