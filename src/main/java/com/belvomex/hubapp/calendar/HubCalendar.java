/*
 * Builds calendar views from event documents in a local Couchbase Lite database and mirrors those
 * events into Android's calendar provider. getCalendarIndex reads two views, one for non-recurring
 * and one for recurring events, and expands recurrences into dated instances. It then merges
 * provider events from the displayed calendars, skipping rows whose (calendar ID, event ID) pair
 * was already recorded as a device copy of a document. The write paths (add, update, delete, share
 * and sync-calendar change) act on the provider through DeviceCalendarSet and record this device's
 * copy in a per-user, per-device "devices" map inside the document. They also create or update
 * Activity documents. Reminder offsets are kept in a separate SQLite table keyed by document ID,
 * and the sync calendar ID is an int preference in which values of zero or below mean none.
 */
package com.belvomex.hubapp.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.data.EventAlertDbHelper;
import com.belvomex.hubapp.helper.TextHelper;
import com.belvomex.hubapp.shared.EventRecurrence;
import com.belvomex.hubapp.shared.InstanceTime;
import com.belvomex.hubapp.shared.SharedCalendarHelper;
import com.belvomex.hubapp.util.DocUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * API for working with Hub calendars and Android's calendar provider.
 */
public class HubCalendar {
    private static final String TAG = "HubCalendar";

    /**
     * Holds the application context rather than the one passed in; it is used for string
     * resources, the content resolver (ANDROID_ID lookups) and each EventAlertDbHelper created for
     * reminders.
     */
    private final Context mContext;
    /**
     * Document store whose views ("nonRecurringEventsByDate", "recurringEvents", "allEvents",
     * "Activity/byAssociatedItemId") are opened by name on each query, and which is also used to
     * look up user documents by ID.
     */
    private final Database mDatabase;
    /**
     * Current user ID: written as createdBy/updatedBy, added to subscribers, matched against
     * associated users to decide device syncing, and used as the second-level key of the "devices"
     * map.
     */
    private final String mUserId;
    /**
     * Written as the only element of groupIds on new event documents and as groupId on their
     * CREATED activity.
     */
    private final String mGroupId;

    /**
     * Access to provider calendars for querying, adding, updating and deleting device events; it
     * is built from the caller's context, not the application context.
     */
    private final DeviceCalendarSet mDeviceCalendarSet;

    private final SharedPreferences mPreferences;
    /**
     * Key, resolved from a string resource, of a string-set preference listing the provider
     * calendar IDs the user chose to display.
     */
    private final String mDisplayCalendarIdsPreference;

    public HubCalendar(Context context, SharedPreferences preferences, String userId, String groupId,
            Database database) {
        mContext = context.getApplicationContext();
        mPreferences = preferences;
        mUserId = userId;
        mGroupId = groupId;
        mDatabase = database;
        // The DeviceCalendarSet is constructed with the context argument as given, unlike
        // mContext, which keeps only the application context.
        mDeviceCalendarSet = new DeviceCalendarSet(context);
        mDisplayCalendarIdsPreference = context.getString(R.string.pref_display_calendars_key);
    }

    /**
     * Get a calendar index containing events from Hub and from Android's calendar provider.
     *
     * @param since get events that happened on or after this date
     * @param until get events that happened on or before this date
     * @param calendarEvents if true then include calendar provider events in the index,
     *         otherwise only include Hub events
     * @param whoTags only include Hub events associated with any of these users. To include all
     *         events, pass an empty list or null
     * @return populated CalendarIndex
     */
    public CalendarIndex getCalendarIndex(Date since, Date until, boolean calendarEvents,
            Collection<String> whoTags) {
        // Collects (device calendar ID, device event ID) pairs for Hub documents that have a copy
        // on this device; provider rows matching a pair are skipped later, so a Hub event is not
        // listed a second time as a plain device event.
        final Set<Pair<Long, Long>> hubEventSet = new HashSet<>();

        CalendarIndex index = new CalendarIndex();
        // Rows rejected by the who filter still record their device copy, so the filtered-out
        // event does not reappear through its provider copy.
        for (QueryRow row : queryNonRecurringEventsByDate(since, until)) {
            if (whoTagsMatch(row, whoTags)) {
                addNonRecurringEventToIndex(row, index, hubEventSet);
            } else {
                addDeviceCopy(row.getDocumentProperties(), hubEventSet);
            }
        }
        // The recurring view is not limited by date; since and until are applied only when each
        // rule is expanded into instances.
        for (QueryRow row : queryRecurringEvents()) {
            if (whoTagsMatch(row, whoTags)) {
                addRecurringEventsToIndex(row, index, hubEventSet, since, until);
            } else {
                addDeviceCopy(row.getDocumentProperties(), hubEventSet);
            }
        }
        // Provider events are read last, once hubEventSet holds every copy gathered above; the
        // cursor is closed in finally even if indexing a row throws.
        if (calendarEvents) {
            Cursor cursor = null;
            try {
                // The displayed IDs always include the sync calendar when one is set, so Hub
                // copies living there are seen and then filtered out by hubEventSet.
                cursor = mDeviceCalendarSet.queryEvents(getDisplayCalendarIds(), since, until);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        addCalendarEventsToIndex(cursor, index, hubEventSet);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return index;
    }

    /**
     * Returns true when no filter is given, when the document has no associatedUserIds list or an
     * empty one, or when any filter tag is in that list. For example, tags ["u1"] against
     * ["u2","u1"] give true, and against ["u2"] give false.
     */
    private boolean whoTagsMatch(QueryRow row, Collection<String> whoTags) {
        if (whoTags == null || whoTags.isEmpty()) {
            return true;
        }
        Object tagListObject = row.getDocumentProperties().get("associatedUserIds");
        if (!(tagListObject instanceof List) || ((List) tagListObject).isEmpty()) {
            return true;
        }
        for (String tag : whoTags) {
            if (((List) tagListObject).contains(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the union of the user's chosen display calendars and the sync calendar, as an
     * unmodifiable set of provider calendar IDs.
     */
    private Set<Long> getDisplayCalendarIds() {
        Set<Long> ids = new HashSet<>();

        // The preference is stored as a set of strings
        Set<String> idStrings = mPreferences.getStringSet(mDisplayCalendarIdsPreference,
                new HashSet<String>());
        // Each stored entry is a decimal calendar ID parsed with Long.valueOf; an empty or absent
        // preference yields just the sync calendar, or nothing.
        for (String idString : idStrings) {
            ids.add(Long.valueOf(idString));
        }

        // getSyncCalendarId reads the preference on every call; the set ignores the duplicate
        // anyway, so the contains check only skips a redundant add.
        if (getSyncCalendarId() != null && !ids.contains(getSyncCalendarId())) {
            ids.add(getSyncCalendarId());
        }

        return Collections.unmodifiableSet(ids);
    }

    /**
     * Returns the rows keyed between the two dates, inclusive, or an empty list if the query
     * fails.
     */
    private List<QueryRow> queryNonRecurringEventsByDate(Date since, Date until) {
        // The non-recurring events view uses complex keys, with three components: year, month,
        // day.
        Calendar sinceCal = Calendar.getInstance();
        // Key parts come from the default time zone, and Calendar.MONTH is zero-based, so the 15th
        // of March of year Y becomes [Y, 2, 15].
        sinceCal.setTime(since);
        int[] startKey = { sinceCal.get(Calendar.YEAR), sinceCal.get(Calendar.MONTH),
                sinceCal.get(Calendar.DAY_OF_MONTH) };

        Calendar untilCal = Calendar.getInstance();
        untilCal.setTime(until);
        int[] endKey = { untilCal.get(Calendar.YEAR), untilCal.get(Calendar.MONTH),
                untilCal.get(Calendar.DAY_OF_MONTH) };

        // getExistingView opens a view that must already be registered under this name.
        Query query = mDatabase.getExistingView("nonRecurringEventsByDate")
                .createQuery();
        query.setStartKey(startKey);
        query.setEndKey(endKey);
        // Prefetch loads document bodies with the rows, which callers read through
        // getDocumentProperties.
        query.setPrefetch(true);

        QueryEnumerator rows;
        try {
            rows = query.run();
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Couldn't query non-recurring events", e);
            return Collections.emptyList();
        }

        // Rows are copied into a list so callers can iterate without holding the enumerator.
        List<QueryRow> list = new ArrayList<>(rows.getCount());
        for (QueryRow row : rows) {
            list.add(row);
        }
        return list;
    }

    /**
     * Places the event under the single date carried in the row key; any further days for the same
     * event come only from other rows the view emits.
     */
    private void addNonRecurringEventToIndex(QueryRow row, CalendarIndex index,
            Set<Pair<Long, Long>> hubEventSet) {
        @SuppressWarnings("unchecked")
        List<Integer> key = (List<Integer>) row.getKey();
        // Key components are year, zero-based month and day, in the order built by
        // queryNonRecurringEventsByDate.
        CalendarDate keyDate = new CalendarDate(key.get(0), key.get(1), key.get(2));

        Map<String, Object> properties = row.getDocumentProperties();
        // Passing a null instance leaves instanceStartDate unset, which marks the entry as not an
        // expanded recurrence.
        CalendarEvent event = calendarEventFromDocument(properties, null);
        index.put(keyDate, event);

        addDeviceCopy(properties, hubEventSet);
    }

    /** Records the (device calendar ID, device event ID) of the event's copy on this device, if any. */
    private void addDeviceCopy(Map<String, Object> properties, Set<Pair<Long, Long>> hubEventSet) {
        // getCalendarEventIds returns null when this user has no copy of the document on this
        // device; nothing is recorded then.
        Pair<Long, Long> calendarIds = getCalendarEventIds(properties);
        if (calendarIds != null) {
            hubEventSet.add(calendarIds);
        }
    }

    // This query currently fetches all recurring events
    private List<QueryRow> queryRecurringEvents() {
        Query query = mDatabase.getExistingView("recurringEvents").createQuery();
        // Prefetch is needed because addRecurringEventsToIndex reads the whole document from each
        // row.
        query.setPrefetch(true);

        QueryEnumerator rows;
        try {
            rows = query.run();
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Couldn't query recurring events", e);
            return Collections.emptyList();
        }

        List<QueryRow> list = new ArrayList<>(rows.getCount());
        for (QueryRow row : rows) {
            list.add(row);
        }
        return list;
    }

    /**
     * Expands one recurring document into instances within the window and puts each instance under
     * every calendar date it covers. Documents with a missing start, a start after the window or
     * an invalid rrule are skipped before their device copy is recorded.
     */
    private void addRecurringEventsToIndex(QueryRow row, CalendarIndex index,
            Set<Pair<Long, Long>> hubEventSet, Date windowFirst, Date windowLast) {
        Map<String, Object> properties = row.getDocumentProperties();

        // A missing allDay key means a timed event; a present value is cast by unboxing.
        boolean allDay = false;
        if (properties.containsKey("allDay")) {
            //noinspection ConstantConditions
            allDay = (boolean) properties.get("allDay");
        }

        String startDateField = "startDate";
        // All-day events prefer allDayStartDate when present and fall back to startDate; each
        // field is checked on its own here.
        if (allDay && properties.containsKey("allDayStartDate")) {
            startDateField = "allDayStartDate";
        }
        String startDateString = (String) properties.get(startDateField);
        Date startDate = DocUtils.parseDateStringOrNull(startDateString);
        // Without a parseable start there is nothing to expand from.
        if (startDate == null) {
            return;
        }


        if(startDate.after(windowLast)) {
            // Early exit for events that start after the selected interval
            return;
        }

        String endDateField = "endDate";
        if (allDay && properties.containsKey("allDayEndDate")) {
            endDateField = "allDayEndDate";
        }
        // The end may be null if missing or unparseable; it is passed as is to getInstances.
        String endDateString = (String) properties.get(endDateField);
        Date endDate = DocUtils.parseDateStringOrNull(endDateString);

        String rruleString = (String) properties.get("rrule");
        String exdateString = (String) properties.get("exdate");
        // Time zone defaults to null when the document has no timeZone string.
        String timezoneString = DocUtils.getString(properties, "timeZone",null);

        EventRecurrence eventRecurrence = new EventRecurrence();
        try {
            // An unparseable rule drops the event from the index and logs the rule text.
            eventRecurrence.parse(rruleString);
        } catch (EventRecurrence.InvalidFormatException e) {
            Log.e(TAG, "rrule " + rruleString + " had invalid format", e);
            return;
        }

        Date until = null;
        // An empty UNTIL leaves until null, meaning the rule has no end date of its own.
        if (!TextUtils.isEmpty(eventRecurrence.until)) {
            until = SharedCalendarHelper.parseRRuleUntil(eventRecurrence.until);
        }
        // EXDATE text is parsed into a set and passed on with the window to getInstances.
        Set<Long> exdates = SharedCalendarHelper.parseExceptions(exdateString);

        // Each returned InstanceTime supplies the start and end used below to place the instance
        // on dates.
        List<InstanceTime> instances = SharedCalendarHelper.getInstances(startDate, endDate,
                timezoneString, eventRecurrence, until, exdates, windowFirst, windowLast, allDay);

        // Match each instance to the calendar dates it spans in order to put expanded events in
        // the correct positions in the calendar index
        for (InstanceTime instance : instances) {

            Calendar instanceCalendar = Calendar.getInstance();
            // All-day instances are read in UTC so a midnight-UTC start keeps its calendar date
            // whatever the device zone; timed instances use the default zone.
            if (allDay) {
                instanceCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            instanceCalendar.setTime(instance.getStart());
            CalendarDate keyDate = new CalendarDate(instanceCalendar.get(Calendar.YEAR),
                    instanceCalendar.get(Calendar.MONTH), instanceCalendar.get(Calendar.DATE));
            // Every instance is indexed under its start date first; the loop below adds any later
            // days it reaches.
            index.put(keyDate, calendarEventFromDocument(properties, instance));

            Calendar dateCalendar = Calendar.getInstance();
            if (allDay) {
                dateCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            // dateCalendar starts at the instance start and is moved forward one midnight per
            // pass.
            dateCalendar.setTime(instanceCalendar.getTime());
            // Each pass moves to midnight of the next day, adding that day while midnight is not
            // after the end (timed) or not after end minus one hour (all-day). A timed 22:00 to
            // 01:00 instance adds the next day once; an all-day instance ending at the next
            // midnight UTC adds nothing more.
            do {
                // Day plus one relies on Calendar's lenient rollover, so the last day of a month
                // moves to the 1st of the next.
                dateCalendar.set(dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH),
                        dateCalendar.get(Calendar.DATE) + 1, 0, 0, 0);

                // For timed events an instance ending exactly at midnight still appears on that
                // following day, because the comparison is inclusive.
                if (!allDay && dateCalendar.getTimeInMillis() <= instance.getEnd().getTime()) {
                    CalendarDate dateKeyDate = new CalendarDate(dateCalendar.get(Calendar.YEAR),
                            dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DATE));
                    index.put(dateKeyDate, calendarEventFromDocument(properties, instance));

                } else if (allDay && dateCalendar.getTimeInMillis() <=
                        (instance.getEnd().getTime() - TimeUnit.HOURS.toMillis(1))) {
                    // All-day events allow one hour of slack before their end date
                    CalendarDate dateKeyDate = new CalendarDate(dateCalendar.get(Calendar.YEAR),
                            dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DATE));
                    index.put(dateKeyDate, calendarEventFromDocument(properties, instance));
                }

            } while (!allDay && dateCalendar.getTimeInMillis() <= instance.getEnd().getTime()
                    || allDay && dateCalendar.getTimeInMillis() <= (instance.getEnd().getTime() - TimeUnit.HOURS.toMillis(1)));
        }

        // The device copy is recorded after expansion, even when no instance fell inside the
        // window.
        addDeviceCopy(properties, hubEventSet);
    }

    /**
     * Builds an index entry from a document; when instanceTime is given, the entry also carries
     * that instance's start.
     */
    private CalendarEvent calendarEventFromDocument(Map<String, Object> properties,
            InstanceTime instanceTime) {
        CalendarEvent event = new CalendarEvent();

        event.documentId = (String) properties.get("_id");

        event.title = (String) properties.get("title");

        // A missing allDay key gives false; a present value is unboxed from Boolean.
        event.allDay = properties.containsKey("allDay") && ((Boolean) properties.get("allDay"));

        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();

        // Use the >allDay variables if it's an all day event.
        // We use the normal datetime variables for multiday events

        String startDateVar = "startDate";
        String endDateVar = "endDate";

        // The all-day fields are used only when both exist, otherwise both plain fields are used,
        // so start and end always come from the same pair.
        if (event.allDay && properties.containsKey("allDayStartDate")
                && properties.containsKey("allDayEndDate")) {
            startDateVar = "allDayStartDate";
            endDateVar = "allDayEndDate";
        }

        // The calendars are in the default zone and hold the document's own start and end, not an
        // instance's, even for expanded recurrences.
        startCalendar.setTime(DocUtils.parseDateStringOrNull((String) properties.get(startDateVar)));
        endCalendar.setTime(DocUtils.parseDateStringOrNull((String) properties.get(endDateVar)));

        event.startDate = startCalendar;
        event.endDate = endCalendar;

        if(instanceTime != null) {
            // Only expanded recurring entries carry an instance start; non-recurring entries leave
            // it unset.
            event.instanceStartDate = instanceTime.getStart();
        }

        event.associatedUsers = new ArrayList<>();

        // Each string ID is resolved to a user document, whose fullName is reduced to a first
        // name; non-string entries and IDs without a document are skipped.
        Object associatedUserIdsObj = properties.get("associatedUserIds");
        if (associatedUserIdsObj instanceof List) {
            for (Object idObj : (List) associatedUserIdsObj) {
                if (idObj instanceof String) {
                    Document doc = mDatabase.getExistingDocument((String) idObj);
                    if (doc != null) {
                        event.associatedUsers.add(
                                TextHelper.getFirstName((String) doc.getProperty("fullName")));
                    }
                }
            }
        }

        return event;
    }

    /**
     * Get an Event from Hub, given its document ID.
     */
    public Event getEvent(String documentId) {
        // A missing document gives a null document, and getEvent then returns null.
        return getEvent(mDatabase.getExistingDocument(documentId));
    }

    /**
     * Get an Event from Hub, given its document from CouchbaseLite.
     */
    private Event getEvent(Document doc) {
        // Returns null unless the document exists and its type is "Event"; otherwise it maps
        // document fields onto a new Event, adds this device's provider IDs and loads the reminder
        // offset.
        Event event = null;
        if (doc != null) {
            Map<String, Object> properties = doc.getProperties();
            if ("Event".equals(properties.get("type"))) {
                event = new Event();
                event.setDocumentId(doc.getId());
                event.setName((String)properties.get("title"));
                event.setLocation((String)properties.get("location"));
                event.setDescription((String)properties.get("notes"));
                event.setRRule((String)properties.get("rrule"));
                event.setExDate((String)properties.get("exdate"));
                event.setCreatedBy((String)properties.get("createdBy"));
                event.setTimeZone(DocUtils.getString(properties,"timeZone"));
                event.setParentId(DocUtils.getString(properties,"parentId"));
                // Sharing flags default to false when absent.
                event.setSharedWithAttendees(DocUtils.getBoolean(properties,"sharedWithAttendees",false));
                event.setOrganizerOfShareEvent(DocUtils.getBoolean(properties,"isOrganizerOfShareEvent",false));
                List<?> groupIds = DocUtils.getList(properties,"groupIds");
                // Only the first groupIds entry is used, and only when it is a string.
                if(!groupIds.isEmpty() && groupIds.get(0) instanceof String ) {
                    event.setGroupId((String) groupIds.get(0));
                }

                // When isDeleted or allDay is absent, the Event keeps its own default for that
                // flag.
                if (properties.containsKey("isDeleted")) {
                    //noinspection ConstantConditions
                    event.setDeleted((boolean)properties.get("isDeleted"));
                }

                if (properties.containsKey("allDay")) {
                    //noinspection ConstantConditions
                    event.setAllDay((boolean)properties.get("allDay"));
                }

                // As in calendarEventFromDocument, both all-day fields must exist before they
                // replace startDate and endDate.
                if(event.isAllDay() && properties.containsKey("allDayStartDate")
                        && properties.containsKey("allDayEndDate")) {
                    // All day events use these properties
                    event.setStartDate(DocUtils.parseDateStringOrNull(
                            (String) properties.get("allDayStartDate")));
                    event.setEndDate(DocUtils.parseDateStringOrNull(
                            (String)properties.get("allDayEndDate")));

                } else {
                    event.setStartDate(DocUtils.parseDateStringOrNull(
                            (String)properties.get("startDate")));
                    event.setEndDate(DocUtils.parseDateStringOrNull(
                            (String)properties.get("endDate")));
                }

                Object associatedUserIdsObject = properties.get("associatedUserIds");
                // Non-string entries are dropped; when the list is absent, the associated user IDs
                // are left unset.
                if (associatedUserIdsObject instanceof List) {
                    //noinspection unchecked
                    List<Object> objects = (List) associatedUserIdsObject;
                    List<String> ids = new ArrayList<>(objects.size());
                    for (Object obj : objects) {
                        if (obj instanceof String) {
                            ids.add((String) obj);
                        }
                    }
                    event.setAssociatedUserIds(ids);
                }

                // Provider IDs come from this user's entry for this device, and the reminder from
                // the alerts table or the default preference.
                addDeviceEventId(properties, event);
                addReminderOffset(event);
            }
        }

        return event;
    }

    /**
     * Get an event from a Hub device calendar
     * @param calendarId Hub device calendar ID
     * @param eventId Hub device calendar event ID
     * @return event from the Hub device calendar
     */
    public Event getDeviceEvent(long calendarId, long eventId) {
        // Reads an event straight from the provider by its calendar and event IDs; no document is
        // involved.
        return mDeviceCalendarSet.getEvent(calendarId, eventId);
    }

    public void updateEvent(Event event) {
        // The one-argument form always records an UPDATED activity.
        updateEvent(event, true);
    }

    public void updateEvent(Event event, boolean createActivity) {
        // Events that are not Hub events exist only in the provider, so only the provider row
        // changes; Hub events go through the document path, which may also sync a device copy.
        if (!event.isHubEvent()) {
            mDeviceCalendarSet.updateEvent(event);
        } else {
            updateHubEvent(event, createActivity);
        }
    }

    /**
     * Applies the Event to its document and keeps the device copy, reminder and activity in step;
     * the device action is decided first and passed to the document updater through newEventId.
     */
    private void updateHubEvent(final Event event, boolean createActivity) {
        Document document = mDatabase.getExistingDocument(event.getDocumentId());
        // A missing document stops everything, including the reminder and device changes.
        if (document == null) {
            Log.w(TAG, "Couldn't update missing event " + event.getDocumentId());
            return;
        }

        final long newEventId;
        // Device syncing happens only with a sync calendar and the tagged-events preference true
        // (its default); otherwise newEventId stays Long.MIN_VALUE and the devices map is
        // untouched.
        if (getSyncCalendarId() != null &&
            mPreferences.getBoolean(mContext.getString(R.string.pref_only_sync_tagged_events), true)) {
            Pair<Long, Long> eventIds = getCalendarEventIds(document.getProperties());
            List<String> who = event.getAssociatedUserIds();
            // An empty or null associated list counts as an event for everyone, so it is kept on
            // the device.
            if (who != null && !who.isEmpty() && !who.contains(mUserId)) {
                // User is not associated with this event, so delete any copy that exists in
                // the device calendar
                mDeviceCalendarSet.deleteEvent(event);
                newEventId = -1;
            } else if (eventIds != null) {
                // An existing copy is updated in place, so its ID and the devices entry stay as
                // they are.
                mDeviceCalendarSet.updateEvent(event);
                newEventId = Long.MIN_VALUE;
            } else {
                // Whatever addEvent returns is interpreted in the updater: a positive ID is
                // recorded, and -1 removes this device's entry.
                newEventId = mDeviceCalendarSet.addEvent(getSyncCalendarId(), event);
            }
        } else {
            // A positive newEventId indicates an event to add.
            // A newEventId of -1 indicates an event to delete.
            // newEventId can be Long.MIN_VALUE to indicate no change to the event ID.
            newEventId = Long.MIN_VALUE;
        }

        // The reminder is written before the document update, so it persists even if that update
        // fails.
        updateReminder(event);

        // Update the document in couch
        try {
            // The updater writes only into newRevision's properties and reads captured finals, so
            // it gives the same result if it is run again on a newer revision.
            document.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision newRevision) {
                    Map<String, Object> properties = newRevision.getProperties();
                    properties.put("updatedAt", DocUtils.nowDateString());
                    properties.put("updatedBy", mUserId);
                    properties.put("title", event.getName());
                    // Empty optional text is removed from the document rather than stored as an
                    // empty string.
                    if (!TextUtils.isEmpty(event.getLocation())) {
                        properties.put("location", event.getLocation());
                    } else {
                        properties.remove("location");
                    }
                    if (!TextUtils.isEmpty(event.getDescription())) {
                        properties.put("notes", event.getDescription());
                    } else {
                        properties.remove("notes");
                    }
                    if(!TextUtils.isEmpty(event.getRRule())) {
                        properties.put("rrule", event.getRRule());
                    } else {
                        properties.remove("rrule");
                    }
                    if(!TextUtils.isEmpty(event.getExDate())) {
                        properties.put("exdate",event.getExDate());
                    } else {
                        properties.remove("exdate");
                    }
                    properties.put("allDay", event.isAllDay());
                    if (!TextUtils.isEmpty(event.getParentId())) {
                        properties.put("parentId", event.getParentId());
                    } else {
                        properties.remove("parentId");
                    }

                    // The old start is read from the field that matches the new all-day flag, so
                    // switching the flag also counts as a start change.
                    String oldStartDate;
                    String newStartDate;

                    if (event.isAllDay()) {
                        oldStartDate = (String) properties.get("allDayStartDate");
                        // All-day events write the same value to both field pairs, so readers
                        // using either pair agree.
                        newStartDate = DocUtils.formatDateString(event.getStartDate());
                        String allDayStartDate = newStartDate;
                        String allDayEndDate = DocUtils.formatDateString(event.getEndDate());
                        properties.put("startDate",allDayStartDate);
                        properties.put("allDayStartDate",allDayStartDate);
                        properties.put("endDate",allDayEndDate);
                        properties.put("allDayEndDate",allDayEndDate);
                    } else {
                        oldStartDate = (String) properties.get("startDate");
                        newStartDate = DocUtils.formatDateString(event.getStartDate());
                        properties.put("startDate", newStartDate);
                        properties.put("endDate", DocUtils.formatDateString(event.getEndDate()));
                    }

                    // Remove any exdates when the start date is adjusted
                    if (!TextUtils.equals(oldStartDate, newStartDate)) {
                        // Exceptions name instance starts, which shift with the start.
                        // deleteInstance adds an exdate and calls this with an unchanged start, so
                        // its exdate is kept; editing the start drops all exdates.
                        properties.remove("exdate");
                    }

                    properties.put("isDeleted", event.isDeleted());

                    // Add the current user as a subscriber if it isn't already
                    List subscribers = (List) properties.get("subscribedUserIds");
                    // The list taken from the revision is changed in place and then put back, with
                    // a new list created if none exists.
                    if (subscribers == null) {
                        subscribers = new ArrayList(1);
                    }
                    if (!subscribers.contains(mUserId)) {
                        subscribers.add(mUserId);
                    }
                    properties.put("subscribedUserIds", subscribers);

                    // Update associated users
                    if (event.getAssociatedUserIds() != null
                            && !event.getAssociatedUserIds().isEmpty()) {
                         // The Event's own list is stored, replacing whatever the document held.
                         properties.put("associatedUserIds", event.getAssociatedUserIds());
                    } else {
                        properties.remove("associatedUserIds");
                    }

                    // Update devices information if needed
                    if (newEventId == -1) {
                        // Removing the device entry matches the provider copy deleted above; a
                        // positive ID records the copy just added.
                        removeDeviceInfo(properties);
                    } else if (newEventId > 0) {
                        addDeviceInfo(properties, newEventId);
                    }

                    // Returning true tells Couchbase Lite to save the new revision.
                    return true;
                }
            });
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Couldn't update event " + event.getDocumentId(), e);
            // On failure the activity is left alone, so it never claims an update that was not
            // saved.
            return;
        }

        // Update the activity for the event if requested
        if (createActivity) {
            // The activity is found by the event's document ID, and only the first matching row is
            // updated.
            Query query = mDatabase.getExistingView("Activity/byAssociatedItemId")
                    .createQuery();
            query.setKeys(Collections.singletonList(event.getDocumentId()));
            query.setPrefetch(true);

            try {
                QueryEnumerator activityRows = query.run();
                // When no activity exists, none is created here.
                if(activityRows.getCount() != 0) {
                    activityRows.getRow(0).getDocument().update(new Document.DocumentUpdater() {
                        @Override
                        public boolean update(UnsavedRevision newRevision) {
                            Map<String, Object> properties = newRevision.getProperties();
                            properties.put("action", "UPDATED");
                            properties.put("updatedBy", mUserId);
                            properties.put("updatedAt", DocUtils.nowDateString());
                            properties.put("title", event.getName());
                            return true;
                        }
                    });
                }
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "Couldn't update activity associated with event "
                        + event.getDocumentId(), e);
                return;
            }
        }
    }

    /**
     * Update the event reminder
     */
    private void updateReminder(Event event) {
        // Upserts the reminder row for the event's document ID, creating a fresh helper each time
        // and releasing the database reference in finally.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = new EventAlertDbHelper(mContext).getWritableDatabase();
            cursor = db.query("event_alerts",
                    new String[]{"_id"},
                    "event_id = ?",
                    new String[]{event.getDocumentId()},
                    null, null, null);

            // An existing row keyed by event_id is updated; otherwise a new one is inserted.
            if (cursor.moveToFirst()) {
                // Update the reminder alerts record
                ContentValues cv = new ContentValues();
                // Math.max stores any negative offset as -1, the same value addReminderOffset uses
                // for events without a document ID; for example -5000 becomes -1.
                cv.put("millis_before_start",Math.max(event.getReminderOffset(),-1));
                db.update("event_alerts", cv, "event_id = ?",
                        new String[]{event.getDocumentId()});
            } else {
                // Create a new reminder alerts record
                ContentValues cv = new ContentValues();
                cv.put("event_id", event.getDocumentId());
                cv.put("millis_before_start",Math.max(event.getReminderOffset(),-1));
                db.insert("event_alerts", null, cv);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.releaseReference();
            }
        }
    }

    /**
     * Leaves the Event's provider IDs untouched when this device has no copy.
     */
    private void addDeviceEventId(Map<String, Object> properties, Event event) {
        Pair<Long, Long> calendarEventIds = getCalendarEventIds(properties);
        if (calendarEventIds != null) {
            event.setCalendarId(calendarEventIds.first);
            event.setCalendarEventId(calendarEventIds.second);
        }
    }

    /**
     * Deletes the provider copy when a sync calendar exists or the event is device-only, then
     * marks the Hub document isDeleted and the activity DELETED; the document is kept, not
     * removed.
     */
    public void deleteEvent(Event event) {
        if (getSyncCalendarId() != null || !event.isHubEvent()) {
            mDeviceCalendarSet.deleteEvent(event);
        }

        // Device-only events have no document ID, so only the provider step applies to them.
        if (event.getDocumentId() != null) {
            Document document = mDatabase.getExistingDocument(event.getDocumentId());
            if (document != null) {
                try {
                    document.update(new Document.DocumentUpdater() {
                        @Override
                        public boolean update(UnsavedRevision newRevision) {
                            boolean success = true;

                            Map<String, Object> properties = newRevision.getProperties();
                            // If the document is already marked deleted, the updater returns false
                            // and no revision is saved; the activity is still marked DELETED
                            // afterwards.
                            if (!properties.containsKey("isDeleted")
                                    || !(boolean)properties.get("isDeleted")) {
                                properties.put("isDeleted", true);
                                properties.put("updatedBy", mUserId);
                                properties.put("updatedAt", DocUtils.nowDateString());
                            } else {
                                success = false;
                            }

                            return success;
                        }
                    });
                } catch (CouchbaseLiteException e) {
                    // A failed document update stops before the activity is touched.
                    Log.e(TAG, "Couldn't delete event " + event.getDocumentId(), e);
                    return;
                }
                // Update the activity for the delete
                Query query = mDatabase.getExistingView("Activity/byAssociatedItemId")
                        .createQuery();
                query.setKeys(Collections.singletonList(event.getDocumentId()));
                query.setPrefetch(true);

                try {
                    QueryEnumerator activityRows = query.run();
                    if(activityRows.getCount() != 0) {
                        activityRows.getRow(0).getDocument().update(new Document.DocumentUpdater() {
                            @Override
                            public boolean update(UnsavedRevision newRevision) {
                                boolean success = true;

                                Map<String, Object> activityProperties = newRevision.getProperties();
                                activityProperties.put("action", "DELETED");
                                activityProperties.put("updatedBy", mUserId);
                                activityProperties.put("updatedAt", DocUtils.nowDateString());
                                activityProperties.put("title", event.getName());
                                return success;
                            }
                        });
                    }
                } catch (CouchbaseLiteException e) {
                    Log.e(TAG, "Couldn't update activity associated with event "
                            + event.getDocumentId(), e);
                }
            }
        }
    }

    /**
     * Removes one occurrence: from the provider when a sync calendar exists or the event is
     * device-only, and from a Hub document by adding the instance start to its exdate list.
     */
    public void deleteInstance(Event event, Date instanceStartDate) {
        if (getSyncCalendarId() != null || !event.isHubEvent()) {
            mDeviceCalendarSet.deleteInstance(event, instanceStartDate);
        }

        if (event.getDocumentId() != null) {
            // The exdate format follows the event kind: a date only for all-day events, and a UTC
            // date-time ending in Z otherwise; a 09:30 UTC instance gives a value ending in
            // T093000Z.
            SimpleDateFormat formatter;
            if(event.isAllDay()) {
                formatter = new SimpleDateFormat("yyyyMMdd");
            }
            else {
                formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            }
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String newExDateItem = formatter.format(instanceStartDate);

            // recurrence-date strings should be sorted oldest to newest
            if (TextUtils.isEmpty(event.getExDate())) {
                event.setExDate(newExDateItem);

            } else {
                // Both formats are fixed-width digit strings, so sorting the text sorts by time.
                String[] temp = event.getExDate().split(",");
                List<String> exDateList = new ArrayList<>(temp.length + 1);
                Collections.addAll(exDateList, temp);
                exDateList.add(newExDateItem);
                Collections.sort(exDateList);
                event.setExDate(TextUtils.join(",", exDateList));
            }

            // The start date is unchanged, so updateHubEvent keeps the new exdate and records an
            // UPDATED activity.
            updateHubEvent(event, true);
        }
    }

    /**
     * Delete all instances of an event starting from one instance date till the end date of the event.
     */
    public void deleteInstancesFrom(Event event,Date instanceDate) {

        // If the chosen instance is the first one (an exact Date match), the whole event is
        // deleted instead.
        if(event.getStartDate().equals(instanceDate)) {
            deleteEvent(event);
            return;
        }

        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // The series is cut at the day before the chosen instance, measured in UTC.
        Calendar finalRepeatDate = Calendar.getInstance(timeZone);
        finalRepeatDate.setTime(instanceDate);
        finalRepeatDate.add(Calendar.DAY_OF_MONTH,-1);

        // If not an all-day event, then set it to the last second of the day
        if(!event.isAllDay()) {
            // For timed events UNTIL becomes 23:59:59 UTC of that previous day. An instance at
            // 10:00 UTC on day D gives an UNTIL of 23:59:59 on D-1, so the last remaining
            // occurrence falls before D.
            finalRepeatDate.set(Calendar.HOUR_OF_DAY, 23);
            finalRepeatDate.set(Calendar.MINUTE, 59);
            finalRepeatDate.set(Calendar.SECOND, 59);
        }

        SimpleDateFormat formatter;


        if(event.isAllDay()) {
            formatter = new SimpleDateFormat("yyyyMMdd");
        }
        else {
            formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        }

        // UTC formatting matches the Z suffix and the UTC arithmetic above.
        formatter.setTimeZone(timeZone);

        EventRecurrence eventRecurrence = new EventRecurrence();
        try {
            // An unparseable rule leaves the event unchanged apart from a debug log.
            eventRecurrence.parse(event.getRRule());
        } catch (EventRecurrence.InvalidFormatException e) {
            Log.d(TAG, "failed to parse event " + event.getDocumentId() + " rrule: "
                    + event.getRRule(), e);
            return;
        }

        // Any existing UNTIL is replaced, and the rule is written back as text.
        eventRecurrence.until = formatter.format(finalRepeatDate.getTime());
        event.setRRule(eventRecurrence.toString());
        // updateEvent routes by isHubEvent and records an UPDATED activity for Hub events.
        updateEvent(event);
    }

    public void addEvent(Event event) {
        addEvent(event, true);
    }

    public void addEvent(Event event, boolean createActivity) {
        // A positive existing provider ID, as shareEvent passes when the event already sits in the
        // sync calendar, is recorded as is and no new copy is made.
        long eventId = event.getCalendarEventId();
        if (getSyncCalendarId() != null && eventId <= 0) {
            // The same preference as in updateHubEvent (default true) gates copying; when it is
            // false, the new event gets no device copy.
            boolean syncAll = mPreferences.getBoolean(mContext.getString(R.string.pref_only_sync_tagged_events), true);
            if (syncAll) {
                List<String> who = event.getAssociatedUserIds();
                // Only untagged events, or events tagged with the current user, get a copy on this
                // device.
                if (who == null || who.isEmpty() || who.contains(mUserId)) {
                    eventId = mDeviceCalendarSet.addEvent(getSyncCalendarId(), event);
                }
            }
        }

        Map<String, Object> properties = new HashMap<>();

        properties.put("type", "Event");
        // New events belong to the current group alone, and the creator is the first subscriber.
        properties.put("groupIds", Arrays.asList(mGroupId));

        String now = DocUtils.nowDateString();
        properties.put("createdAt", now);
        properties.put("updatedAt", now);
        properties.put("createdBy", mUserId);
        properties.put("updatedBy", mUserId);
        properties.put("subscribedUserIds", Arrays.asList(mUserId));
        properties.put("title", event.getName());
        if (!TextUtils.isEmpty(event.getLocation())) {
            properties.put("location", event.getLocation());
        }
        if (!TextUtils.isEmpty(event.getDescription())) {
            properties.put("notes", event.getDescription());
        }
        if (!TextUtils.isEmpty(event.getTimeZone())) {
            properties.put("timeZone", event.getTimeZone());
        }
        if(!TextUtils.isEmpty(event.getRRule())) {
            properties.put("rrule", event.getRRule());
        }
        if(!TextUtils.isEmpty(event.getExDate())) {
            properties.put("exdate", event.getExDate());
        }

        if (event.getAssociatedUserIds() != null && !event.getAssociatedUserIds().isEmpty()) {
            properties.put("associatedUserIds",event.getAssociatedUserIds());
        }

        if (!TextUtils.isEmpty(event.getParentId())) {
            properties.put("parentId",event.getParentId());
        }

        // All day events are handled differently to multi-day events
        properties.put("allDay",event.isAllDay());

        // All-day events store the same values in both field pairs, matching updateHubEvent.
        if (event.isAllDay()) {
            String allDayStartDate = DocUtils.formatDateString(event.getStartDate());
            String allDayEndDate = DocUtils.formatDateString(event.getEndDate());
            properties.put("startDate",allDayStartDate);
            properties.put("allDayStartDate",allDayStartDate);
            properties.put("endDate",allDayEndDate);
            properties.put("allDayEndDate",allDayEndDate);
        }
        else {
            properties.put("startDate", DocUtils.formatDateString(event.getStartDate()));
            properties.put("endDate", DocUtils.formatDateString(event.getEndDate()));
        }

        properties.put("isDeleted", event.isDeleted());

        // The sharing flags are written only for shared events; readers default them to false.
        if (event.isSharedWithAttendees()) {
            properties.put("sharedWithAttendees", event.isSharedWithAttendees());
            properties.put("isOrganizerOfShareEvent", event.isOrganizerOfShareEvent());
        }

        // A devices entry is written only when a provider copy exists.
        if (eventId > 0) {
            addDeviceInfo(properties, eventId);
        }

        Document document = mDatabase.createDocument();
        UnsavedRevision revision = document.createRevision();
        revision.setUserProperties(properties);
        try {
            revision.save();
            // The Event gets its document ID only after the save succeeds.
            event.setDocumentId(document.getId());
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Couldn't create event document", e);
        }

        // The CREATED activity points at the new document ID and reuses the event's creation time.
        if (createActivity) {
            Map<String, Object> activityProperties = new HashMap<>();

            activityProperties.put("type", "Activity");
            activityProperties.put("action", "CREATED");
            activityProperties.put("associatedObjectType", "Event");
            activityProperties.put("associatedObjectId", document.getId());
            activityProperties.put("title", event.getName());
            activityProperties.put("groupId", mGroupId);
            activityProperties.put("createdBy", mUserId);
            activityProperties.put("updatedBy", mUserId);
            activityProperties.put("createdAt", now);
            activityProperties.put("updatedAt", now);

            Document activityDocument = mDatabase.createDocument();
            UnsavedRevision activityRevision = activityDocument.createRevision();
            activityRevision.setUserProperties(activityProperties);
            try {
                activityRevision.save();
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "Couldn't create activity for new event", e);
            }
        }
    }

    /**
     * Outcome of shareEvent; the APPROVE results ask the caller to get the user's consent and call
     * again with userApproved true.
     */
    public enum ShareResult {
        OK,
        NOT_SHAREABLE, // event not shareable
        APPROVE_MOVE, // user has to approve a move to another calendar before saving
        APPROVE_COPY // user has to approve a copy here before saving and deleting
    }

    public ShareResult shareEvent(Event event, boolean userApproved) {
        ShareResult ret = ShareResult.OK;
        // Only events read from the provider, with both IDs positive, can be turned into Hub
        // events.
        if (event.getCalendarId() > 0 && event.getCalendarEventId() > 0) {

            // Attendees in the provider mark the event as shared, so addEvent stores the sharing
            // flags.
            if (mDeviceCalendarSet.doesEventHaveAttendees(event)) {
                event.setSharedWithAttendees(true);
            }
            // Without approval, an event outside the sync calendar is left untouched: read-only
            // calendars give APPROVE_COPY and writable ones APPROVE_MOVE.
            if(!userApproved && getSyncCalendarId() != null && getSyncCalendarId() != event.getCalendarId()) {
                if(mDeviceCalendarSet.isCalendarReadOnly(event.getCalendarId())) {
                    ret = ShareResult.APPROVE_COPY;
                } else {
                    ret = ShareResult.APPROVE_MOVE;
                }
            } else {
                // After approval, the original provider event is deleted and its IDs zeroed so
                // addEvent makes a fresh copy in the sync calendar; when the calendars already
                // match, the IDs are kept and the existing row becomes the Hub copy.
                if (getSyncCalendarId() != null && getSyncCalendarId() != event.getCalendarId()) {
                    mDeviceCalendarSet.deleteEvent(event.getCalendarEventId());
                    event.setCalendarId(0);
                    event.setCalendarEventId(0);
                }
                addEvent(event);
                ret = ShareResult.OK;
            }
        } else {
            Log.w(TAG, "Tried to share an event with missing calendarId or eventId");
            ret = ShareResult.NOT_SHAREABLE;
        }
        return ret;
    }

    /**
     * Stores the new sync calendar and then moves each event document's device copy into it, or
     * removes the copies when calendarId is null.
     */
    public void changeSyncCalendar(Long calendarId) {
        long newCalendarId = -1;
        if(calendarId != null) {
            newCalendarId = calendarId.longValue();
        }
        // apply updates the in-memory preference at once, so getSyncCalendarId, used by
        // addDeviceInfo during the loop below, already returns the new calendar.
        mPreferences.edit().putInt("com.belvomex.hub.Constants.SYNC_CALENDAR_ID",(int)newCalendarId).apply();
        List<Document> events = getAllEventDocuments();
        for(Document doc : events) {
            updateDocumentCalendar(doc,newCalendarId);
        }
    }

    /**
     * Re-homes one document's copy: it deletes the copy from a different calendar, adds one to the
     * new calendar when it is valid and different, and then rewrites this device's entry only if
     * something changed.
     */
    private void updateDocumentCalendar(final Document doc, final long newCalendarId) {
        boolean updated = false;
        Long currentCalendarId = null;
        Long currentEventId = null;
        long newEventId = 0;

        // Current IDs come from this user's entry for this device; both stay null when there is
        // none.
        Pair<Long, Long> currentIds = getCalendarEventIds(doc.getProperties());
        if (currentIds != null) {
            currentCalendarId = currentIds.first;
        }
        if (currentIds != null) {
            currentEventId = currentIds.second;
        }

        // First delete the event from its current calendar, if that differs from the new one
        if (currentCalendarId != null && currentEventId != null) {
            // With newCalendarId -1, any existing copy is deleted here and none is added below.
            if (currentCalendarId.longValue() != newCalendarId) {
                mDeviceCalendarSet.deleteEvent(currentEventId.longValue());
                updated = true;
            }
        }

        // Add the event to the new calendar if it's not already in it
        final long newEventIdCopy;
        // A copy already in the target calendar needs no change, and updated stays false.
        if (newCalendarId >= 0
                && (currentCalendarId == null || currentCalendarId.longValue() != newCalendarId)) {

            Event event = getEvent(doc);
            newEventId = mDeviceCalendarSet.addEvent(newCalendarId, event);
            updated = true;
        }
        // newEventIdCopy is an effectively final copy so the anonymous updater can read it.
        newEventIdCopy = newEventId;

        // Update this device's info in the event document (if required)
        if (updated) {
            try {
                doc.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRevision) {
                        boolean success = true;
                        Map<String, Object> properties = newRevision.getProperties();
                        // A positive ID is recorded; otherwise the entry is removed. For example,
                        // moving from calendar 3 to none deletes the copy, leaves newEventId at 0
                        // and removes the entry.
                        if (newEventIdCopy > 0) {
                            addDeviceInfo(properties, newEventIdCopy);
                        } else {
                            removeDeviceInfo(properties);
                        }
                        return success;
                    }
                });
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "Couldn't update devices node in document " + doc.getId(), e);
            }
        }
    }

    /**
     * Loads every document from the "allEvents" view, or returns an empty list if the query fails.
     */
    private List<Document> getAllEventDocuments() {
        Query query = mDatabase.getExistingView("allEvents").createQuery();
        query.setPrefetch(true);

        List<Document> list;
        try {
            QueryEnumerator rows = query.run();
            list = new ArrayList<>(rows.getCount());
            for (QueryRow row : rows) {
                list.add(row.getDocument());
            }
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Couldn't get all event documents", e);
            list = Collections.emptyList();
        }
        return list;
    }

    /**
     * Writes devices[userId][ANDROID_ID] = {calendar_id, event_id}, keeping entries for other
     * users and devices. calendar_id is read from the sync calendar preference, not passed in, so
     * that preference must already name the calendar holding eventId.
     */
    private void addDeviceInfo(Map<String,Object> properties, long eventId) {
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Missing levels of the nested map are created as needed.
        Map userDeviceMap = (Map) properties.get("devices");
        if (userDeviceMap == null) {
            userDeviceMap = new HashMap();
        }

        Map deviceMap = (Map) userDeviceMap.get(mUserId);
        if (deviceMap == null) {
            deviceMap = new HashMap();
            userDeviceMap.put(mUserId, deviceMap);
        }

        Map idMap = (Map) deviceMap.get(deviceId);
        if (idMap == null) {
            idMap = new HashMap();
        }
        idMap.put("calendar_id", getSyncCalendarId());
        idMap.put("event_id", eventId);
        deviceMap.put(deviceId, idMap);

        // The top-level map is put back so a newly created one lands in the document.
        properties.put("devices", userDeviceMap);
    }

    /**
     * Removes only this device's entry for the current user and drops the user level when it
     * becomes empty; when there is no entry, properties is left unchanged.
     */
    private void removeDeviceInfo(Map<String,Object> properties) {
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        Map userDeviceMap = (Map) properties.get("devices");
        if (userDeviceMap != null) {
            Map deviceMap = (Map) userDeviceMap.get(mUserId);
            if (deviceMap != null && deviceMap.containsKey(deviceId)) {
                deviceMap.remove(deviceId);
                if (deviceMap.isEmpty()) {
                    userDeviceMap.remove(mUserId);
                }
                properties.put("devices", userDeviceMap);
            }
        }
    }

    /**
     * Get the Android calendar ID and Android event ID for the local device, as stored in a
     * canonical event document.
     *
     * @return pair, the first element the calendar ID and the second element the
     * event ID. Both are unique ID values as stored in the local device Android calendar
     * database. If the current device doesn't have an event for the Hub event, then the
     * method return null
     */
    private Pair<Long, Long> getCalendarEventIds(Map<String,Object> properties) {
        // Walks devices → current user → ANDROID_ID; both IDs must be Numbers of any type,
        // otherwise the result is null.
        Pair<Long, Long> result = null;

        Map userDeviceMap = (Map) properties.get("devices");
        if (userDeviceMap != null) {
            Map deviceMap = (Map) userDeviceMap.get(mUserId);

            if (deviceMap != null) {
                String deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                Map idMap = (Map) deviceMap.get(deviceId);
                if (idMap != null) {
                    if (idMap.get("calendar_id") instanceof Number &&
                            idMap.get("event_id") instanceof Number) {
                        long calendarId = ((Number)idMap.get("calendar_id")).longValue();
                        long eventId = ((Number)idMap.get("event_id")).longValue();
                        result = new Pair<>(calendarId, eventId);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Add an event from a Cursor item to a populated CalendarIndex
     * @param index Index to add values to
     */
    private void addCalendarEventsToIndex(Cursor cursor, CalendarIndex index,
            Set<Pair<Long, Long>> hubEventSet) {
        long eventCalendarId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID));
        long eventId = cursor.getInt(cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID));

        // The raw Pair autoboxes both values to Long, and Pair.equals compares elements with
        // equals, so it matches the Pair<Long, Long> entries in hubEventSet.
        if (!hubEventSet.contains(new Pair(eventCalendarId, eventId))) {
            com.belvomex.hubapp.calendar.CalendarEvent calendarEvent = new com.belvomex.hubapp.calendar.CalendarEvent();

            calendarEvent.id = Long.valueOf(eventId).intValue();
            calendarEvent.calendarId = eventCalendarId;
            calendarEvent.title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
            // BEGIN and END belong to this instance row, so each occurrence of a recurring
            // provider event arrives as its own row.
            calendarEvent.startDate = calendarFromMillis(cursor.getLong(cursor
                    .getColumnIndex(CalendarContract.Instances.BEGIN)));
            calendarEvent.endDate = calendarFromMillis(cursor.getLong(cursor
                    .getColumnIndex(CalendarContract.Instances.END)));
            calendarEvent.calendarColour = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR));
            calendarEvent.allDay = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.ALL_DAY)) > 0;

            // All-day event times are stored in GMT
            if (calendarEvent.allDay) {
                // Changing the zone after the time is set keeps the instant and changes only how
                // fields are read, so dates come out in GMT.
                calendarEvent.startDate.setTimeZone(TimeZone.getTimeZone("GMT"));
                // Correct for non-inclusive end date
                calendarEvent.endDate.add(Calendar.SECOND, -1);
                // A one-day all-day event runs from midnight GMT on D to midnight GMT on D+1;
                // after subtracting a second, the end is 23:59:59 on D, so it covers only D.
                calendarEvent.endDate.setTimeZone(TimeZone.getTimeZone("GMT"));
            }

            // The event is put under each date that getCalendarDates returns for its start and
            // end.
            for (CalendarDate date : calendarEvent.getCalendarDates()) {
                index.put(date, calendarEvent);
            }
        }
    }

    private Calendar calendarFromMillis(long ms) {
        // The result uses the default time zone; callers switch all-day events to GMT afterwards.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        return cal;
    }

    /**
     * Get the Android calendar ID that stores Hub events. This returns null if no positive
     * calendar ID is stored.
     */
    private Long getSyncCalendarId() {
        // The stored value is an int with a default of -1, and the preference is read on every
        // call, so changes made by changeSyncCalendar show up at once.
        long id = mPreferences.getInt("com.belvomex.hub.Constants.SYNC_CALENDAR_ID", -1);
        return id > 0 ? id : null;
    }

    /**
     * Sets the Event's reminder offset from the alerts table, falling back to the default
     * preference; events without a document ID get -1.
     */
    private void addReminderOffset(Event event) {
        if (TextUtils.isEmpty(event.getDocumentId())) {
            event.setReminderOffset(-1L);
            return;
        }

        // Get the reminder offset for this event, or the default offset if none is stored
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            long offset;
            db = new EventAlertDbHelper(mContext).getReadableDatabase();
            c = db.query("event_alerts",
                    new String[]{"millis_before_start"}, "event_id = ?",
                    new String[]{event.getDocumentId()}, null, null, null);
            // The cursor is null-checked, and a missing row falls back to the default offset.
            if (c != null && c.moveToFirst()) {
                offset = c.getLong(c.getColumnIndex("millis_before_start"));
            } else {
                offset = getDefaultReminderOffset();
            }
            event.setReminderOffset(offset);

        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                // The reference is released in finally, as in updateReminder, so each helper's
                // database is let go after one use.
                db.releaseReference();
            }
        }
    }

    /**
     * Reads the default reminder preference as decimal milliseconds: absent gives 15 minutes
     * (900000 ms), an empty string gives -1, and other text is parsed with Long.parseLong.
     */
    private long getDefaultReminderOffset() {
        String prefKey = mContext.getResources().getString(R.string.pref_default_reminder_key);
        String defaultOffsetString = mPreferences.getString(prefKey, null);

        long defaultOffset;
        if (defaultOffsetString == null) {
            defaultOffset = TimeUnit.MINUTES.toMillis(15);
        }
        else if (!defaultOffsetString.equals("")) {
            defaultOffset = Long.parseLong(defaultOffsetString, 10);
        } else {
            defaultOffset = -1L;
        }
        return defaultOffset;
    }
}
