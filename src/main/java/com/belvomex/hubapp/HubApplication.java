/*
 * Sets up process-wide services at startup and keeps per-user and per-group state for the rest of
 * the app. onCreate builds the dependency graph, starts crash reporting, analytics and remote
 * logging, and injects the database manager and tracker into this object. It then opens every
 * database the manager lists, registers that database's views, and asks a pull service to sync any
 * group whose database is absent. Group ids live in a synchronized set backed by shared
 * preferences, and the current group id is stored separately with a fallback to a known id.
 * Database opening and view registration share one static lock, and calendars are cached per group
 * id.
 */
package com.belvomex.hubapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Reducer;
import com.couchbase.lite.router.URLStreamHandlerFactory;
import com.couchbase.lite.util.Log;
import com.crashlytics.android.Crashlytics;
import com.belvomex.hubapp.calendar.HubCalendar;
import com.belvomex.hubapp.config.FetchPlistService;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.group.AssignedTasksView;
import com.belvomex.hubapp.helper.Observable;
import com.belvomex.hubapp.log.RemoteLogger;
import com.belvomex.hubapp.replication.CouchDbPullService;
import com.belvomex.hubapp.tracking.EventTracker;
import com.belvomex.hubapp.util.DbUtils;
import com.belvomex.hubapp.util.DocUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.Parse;

import dagger.ObjectGraph;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;

public class HubApplication extends Application {

    private final static String TAG = "HubApplication";

    /**
     * Static lock held by initDb, getDbServer and getDb, so opening a database and registering its
     * views never overlap across threads.
     */
    private final static Object INIT_DB_LOCK = new Object();

    @Inject
    Manager mDbManager;

    @Inject
    EventTracker mEventTracker;

    private RemoteLogger mLogger;

    private SharedPreferences mPreferences;

    private MixpanelAPI mMixPanel;

    /**
     * In-memory cache of group ids, where empty means not yet loaded, so getGroupIds reloads from
     * preferences whenever it is empty. Callers only ever receive copies of this set.
     */
    private Set<String> mGroupIds = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Holds the current Group; setCurrentGroupId loads the group again and pushes it here on every
     * change.
     */
    private Observable<Group> mObservableGroup = new Observable<Group>();

    /**
     * Per-group calendar cache filled lazily by getCalendar; it is created in onCreate, so
     * getCalendar must not run before that.
     */
    private ConcurrentMap<String, HubCalendar> mHubCalendars;

    /**
     * Cached first account of the app's account type; it stays null until such an account exists
     * and is never cleared once set.
     */
    private Account mUserAccount;
    private ObjectGraph mObjectGraph;

    public HubApplication() {
        // Runs in the constructor, before onCreate, so the Couchbase Lite URL handler is in place
        // before any database work.
        URLStreamHandlerFactory.registerSelfIgnoreError();
    }

    public void onCreate() {
        super.onCreate();
        Fabric.with(getApplicationContext(), new Crashlytics());

        // The graph must exist before mObjectGraph.inject(this) below and before any caller uses
        // inject(Object).
        mObjectGraph = ObjectGraph.create(
                new HubModule(this),
                new VariantModule(this)
        );

        // Turns on Couchbase Lite logging for the sync and change-tracker tags.
        Log.enableLogging("Sync", 7);
        Log.enableLogging("ChangeTracker", 7);

        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

        mMixPanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        // Identifies the Mixpanel people profile with the current distinct id, so people updates
        // and events refer to the same user.
        mMixPanel.getPeople().identify(mMixPanel.getDistinctId());

        mLogger = new RemoteLogger(this);

        mHubCalendars = new ConcurrentHashMap<>();

        startService(FetchPlistService.getIntent(this, 3));
        // Must be set before getGroupIds runs below, because that method reads through
        // getPreferences.
        mPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        // Fills mDbManager and mEventTracker; startTouchDB and the loop below both use mDbManager,
        // so this call must come first.
        mObjectGraph.inject(this);
        startTouchDB();

        // If TouchDb for any groups hasn't been created yet, initialize sync for the
        // groups for which there is no DB
        final Set<String> missingGroups = new HashSet<>();
        Set<String> groupIds = getGroupIds();
        for (String groupId : groupIds) {
            // Each group's database is named group_ plus its id. For example, ids {a, b} with only
            // group_a present leave missingGroups as {b}.
            final String dbName = "group_" + groupId;
            try {
                if (mDbManager.getExistingDatabase(dbName) == null) {
                    missingGroups.add(groupId);
                }
            } catch (CouchbaseLiteException | IllegalStateException e) {
                // A lookup error is only logged, and that group is not counted as missing, so no
                // sync starts for it.
                android.util.Log.w(TAG, "Error getting database " + dbName, e);
            }
        }

        // One pull request covers all missing groups at once; if every database exists, no request
        // is sent.
        if (missingGroups.size() > 0) {
            startService(CouchDbPullService.getStartIntent(this, missingGroups));
        }
    }

    /**
     * Visits every database the manager knows, including any whose id is not in the group set, and
     * registers views on each.
     */
    private void startTouchDB() {
        for (String dbName : mDbManager.getAllDatabaseNames()) {
            initDb(dbName);
        }
    }

    /**
     * Opens the database, adding the group_ prefix only when it is absent, so x and group_x open
     * the same database. It then registers the map and map-reduce views on it. Each view carries a
     * version string, and a changed map function needs a new version so Couchbase Lite rebuilds
     * that index. If opening fails, the failure is logged and the method returns without
     * registering any views.
     */
    @Deprecated
    public void initDb(String dbName) {
        synchronized (INIT_DB_LOCK) {
            final Database database;
            try {
                database = mDbManager.openDatabase(dbName.startsWith("group_") ? dbName : "group_" + dbName, DbUtils.DEFAULT_GET_DB_OPTIONS);
            } catch (CouchbaseLiteException ex) {
                android.util.Log.w(TAG, "Error initializing database " + dbName, ex);
                return;
            } catch (IllegalStateException ex) {
                if (android.util.Log.isLoggable(TAG, android.util.Log.ERROR)) {
                    android.util.Log.e(TAG, "failed to initialize DB, will retry", ex);
                }
                return;
            }

            // Group/all emits the whole document as its value, keyed by _id, so a query can read
            // groups without loading each document.
            com.couchbase.lite.View mGroupView = database.getView("Group/all");
            mGroupView.setMap(new Mapper() {
                @Override
                public void map(final Map<String, Object> document, final Emitter emitter) {
                    Object type = document.get("type");
                    Object id = document.get("_id");
                    if (type != null && type.equals("Group")) {
                        emitter.emit(id, document);
                    }
                }
            }, "1.4");


            com.couchbase.lite.View mUserView = database.getView("User/all");
            mUserView.setMap(new Mapper() {
                @Override
                public void map(final Map<String, Object> document, final Emitter emitter) {
                    Object type = document.get("type");
                    Object id = document.get("_id");
                    if (type != null && type.equals("User")) {
                        // User/all emits only ids with a null value; readers must load the user
                        // document itself.
                        emitter.emit(id, null);
                    }
                }
            }, "2");

            // Keys are [parentId, position], so a range on parentId returns one parent's tasks
            // ordered by position. A missing isDeleted counts as not deleted.
            database.getView("Task/byTaskGroupId").setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if ("Task".equals(type) || "RepeatingTask".equals(type)) {
                        Object key = document.get("parentId");
                        Object value = document.get("position");
                        Boolean isDeleted = false;
                        if (document.get("isDeleted") != null) {
                            isDeleted = (Boolean) document.get("isDeleted");
                        }
                        if (!isDeleted)
                            emitter.emit(new Object[]{key, value}, null);
                    }
                }
            }, "4");

            database.getView("Task/byAssignedTo").setMap(AssignedTasksView.MAPPER, "4");

            // Counts open tasks per owner. A missing isDeleted or completed counts as false, and a
            // null or empty ownerId is skipped. Example: two open tasks owned by u plus one
            // completed task give u a count of 2 when grouped.
            database.getView("pendingTasksByOwner").setMapReduce(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    String type = (String) document.get("type");
                    if ("Task".equals(type) || "RepeatingTask".equals(type)) {
                        String key = (String) document.get("ownerId");
                        Boolean isDeleted = (Boolean) document.get("isDeleted");
                        if (isDeleted == null) {
                            isDeleted = false;
                        }
                        Boolean completed = (Boolean) document.get("completed");
                        if (completed == null) {
                            completed = false;
                        }
                        if (!isDeleted && !completed && !TextUtils.isEmpty(key))
                            emitter.emit(key, null);
                    }
                }
            }, new Reducer() {
                @Override
                public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                    // Returns the number of values passed in; the keys and the rereduce flag are
                    // not used.
                    return values.size();
                }
            }, "2");

            database.getView("Task/byCreatedAt").setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    Object type = document.get("type");
                    Object createdAt = document.get("createdAt");

                    // Covers only plain Task documents, not RepeatingTask, and only those that
                    // have createdAt.
                    if ("Task".equals(type) && createdAt != null) {
                        emitter.emit(createdAt, null);
                    }
                }
            }, "1");

            database.getView("Activity/byAssociatedItemId").setMap(new Mapper() {
                @Override
                public void map(final Map<String, Object> document, final Emitter emitter) {
                    Object type = document.get("type");
                    Object associatedObjectId = document.get("associatedObjectId");
                    if (type != null && type.equals("Activity")) {
                        // Keys on associatedObjectId, with updatedAt as the value. Deleted
                        // activities are not filtered out here.
                        emitter.emit(associatedObjectId, document.get("updatedAt"));
                    }
                }
            }, "1.0");

            database.getView("Note/all").setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    Object type = document.get("type");
                    Object groupId = document.get("groupId");
                    Object timestamp = document.get("createdAt");
                    if (type != null && type.equals("Note")) {
                        Object isDeleted = document.get("isDeleted");
                        // A note is excluded only when isDeleted equals true. A missing or
                        // non-boolean value keeps the note, keyed by [groupId, createdAt] so it
                        // sorts by time within a group.
                        if (isDeleted == null || !isDeleted.equals(true)) {
                            final Object[] key = new Object[]{groupId, timestamp};
                            emitter.emit(key, document.get("_id"));
                        }
                    }
                }
            }, "3");

            database.getView("recurringEvents").setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    final String type = (String) document.get("type");
                    final Boolean isDeleted = (Boolean) document.get("isDeleted");
                    final String rrule = (String) document.get("rrule");

                    // Covers only undeleted events with a non-empty rrule;
                    // nonRecurringEventsByDate takes the complement, so no undeleted event appears
                    // in both views.
                    if ("Event".equals(type) && !Boolean.TRUE.equals(isDeleted) && !TextUtils.isEmpty(rrule)) {
                        final Object docId = document.get("_id");

                        emitter.emit(docId, null);
                    }
                }
            }, "2");

            database.getView("nonRecurringEventsByDate").setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    final String type = (String) document.get("type");
                    final Boolean isDeleted = (Boolean) document.get("isDeleted");
                    final String rrule = (String) document.get("rrule");

                    // Emits one [year, month, day] key for each calendar day a one-off event
                    // touches, so a query for a single day also finds events spanning several
                    // days.
                    if ("Event".equals(type) && !Boolean.TRUE.equals(isDeleted) && TextUtils.isEmpty(rrule)) {
                        Boolean allDay = (Boolean) document.get("allDay");
                        Date startDate, endDate;

                        if (allDay == null) {
                            allDay = false;
                        }

                        // All-day events prefer allDayStartDate and allDayEndDate and fall back to
                        // startDate and endDate one field at a time.
                        if (allDay) {
                            startDate = DocUtils.parseDateStringOrNull((String) document.get("allDayStartDate"));
                            if (startDate == null) {
                                startDate = DocUtils.parseDateStringOrNull((String) document.get("startDate"));
                            }
                            endDate = DocUtils.parseDateStringOrNull((String) document.get("allDayEndDate"));
                            if (endDate == null) {
                                endDate = DocUtils.parseDateStringOrNull((String) document.get("endDate"));
                            }
                        } else {
                            startDate = DocUtils.parseDateStringOrNull((String) document.get("startDate"));
                            endDate = DocUtils.parseDateStringOrNull((String) document.get("endDate"));
                        }

                        // Events whose dates cannot be parsed, or whose start is after their end,
                        // are not indexed.
                        if (startDate == null || endDate == null || startDate.after(endDate))
                            return;

                        final Calendar cal = Calendar.getInstance();
                        // All-day dates are bucketed in UTC so their day does not shift with the
                        // device zone; timed events use the device's default zone.
                        if (allDay) {
                            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                        }
                        cal.setTime(startDate);

                        // Set to midnight
                        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        // The do-while always emits the start day, even for a zero-length event.
                        // Example: from day 3 at 10:00 to day 4 at 09:00, the cursor starts at day
                        // 3 midnight and emits day 3. It then moves to day 4 midnight, which is
                        // before 09:00, so it emits day 4. Day 5 midnight is not before the end,
                        // so it stops. An event ending exactly at day 4 midnight emits only day 3.
                        do {
                            // One key per day the event spans: year, 0-based month, day of month
                            final int[] key = new int[]{cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)};
                            emitter.emit(key, null);
                            cal.add(Calendar.DAY_OF_MONTH, 1);
                        } while (cal.getTimeInMillis() < endDate.getTime());
                    }
                }
            }, "3");

            database.getView("allEvents").setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    final Object typeObj = document.get("type");
                    final Object deletedObj = document.get("isDeleted");

                    // Deletion counts only when isDeleted is the boolean true.
                    if ("Event".equals(typeObj) && !Boolean.TRUE.equals(deletedObj)) {
                        final Object docId = document.get("_id");

                        emitter.emit(docId, null);
                    }
                }
            }, "2");

            database.getView("Event/all").setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    Object isDeleted = document.get("isDeleted");
                    // Deleted events are rejected before the type check, so deleted documents of
                    // any type never reach the device walk.
                    if ((isDeleted instanceof Boolean) && ((Boolean) isDeleted)) {
                        return;
                    }
                    Object type = document.get("type");
                    if (type != null && type.equals("Event")) {
                        Object devicesObj = document.get("devices");

                        // Only events with both a calendar ID and an event ID are emitted
                        if (devicesObj != null && devicesObj instanceof Map) {
                            // The devices field is walked as user id to device id to an entry map.
                            // One event can emit several rows, one per device entry, each carrying
                            // the whole document.
                            Map<String, Object> userDevices = (Map<String, Object>) devicesObj;
                            Iterator<Map.Entry<String, Object>> userIter = userDevices.entrySet().iterator();

                            // Iterating through the user Devices
                            while (userIter.hasNext()) {
                                Map.Entry<String, Object> userDeviceEntry = userIter.next();
                                Object eachDevice = userDeviceEntry.getValue();
                                if (eachDevice instanceof Map) {
                                    Map<String, Object> deviceObj = (Map<String, Object>) eachDevice;
                                    Iterator<Map.Entry<String, Object>> deviceIter = deviceObj.entrySet().iterator();

                                    // Iterating all the deviceIds linked to the user
                                    while (deviceIter.hasNext()) {
                                        Map.Entry<String, Object> deviceEntry = deviceIter.next();
                                        Object eachObject = deviceEntry.getValue();
                                        if (eachObject instanceof Map) {
                                            Object calendarId = ((Map) eachObject).get("calendar_id");
                                            Object eventId = ((Map) eachObject).get("event_id");
                                            if (calendarId != null && eventId != null) {
                                                Object[] outputKey = new Object[]{userDeviceEntry.getKey(), deviceEntry.getKey(), calendarId, eventId};
                                                emitter.emit(outputKey, document);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }, "3");

            database.getView("Event/byCreatedAt").setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    Object type = document.get("type");
                    Object createdAt = document.get("createdAt");

                    if ("Event".equals(type) && createdAt != null) {
                        emitter.emit(createdAt, null);
                    }
                }
            }, "1");

            database.getView("TextMessage/all").setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    Object type = document.get("type");
                    Object groupId = document.get("groupId");
                    Object timestamp = document.get("createdAt");
                    if (type != null && type.equals("TextMessage")) {
                        final Object[] key = new Object[]{groupId, timestamp};
                        emitter.emit(key, document.get("_id"));
                    }
                }
            }, "2");

            // This is an index of all the deleted items other than events.
            com.couchbase.lite.View docsCleanupView = database.getView("Document/deleted");
            docsCleanupView.setMap(new Mapper() {
                @Override
                public void map(final Map<String, Object> document, final Emitter emitter) {
                    final Object type = document.get("type");

                    // Documents with no type are never indexed, and an event is never indexed here
                    // even when deleted.
                    if (type != null && !type.equals("Event")) {
                        final Object isDeleted = document.get("isDeleted");

                        if (isDeleted != null && isDeleted.equals(true)) {
                            emitter.emit(document.get("_id"), null);
                        }
                    }
                }
            }, "0.2");
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed right after the base context is attached, before onCreate
        // loads classes from secondary dex files.
        MultiDex.install(this);
    }

    @Deprecated
    public Manager getDbServer() {
        // Taking the lock means the manager is not handed out while initDb or getDb holds it.
        synchronized (INIT_DB_LOCK) {
            return mDbManager;
        }
    }

    @Deprecated
    public Database getDb() {
        // Returns null when there is no current group id, because getDb(null) skips opening.
        return getDb(getCurrentGroupId());
    }

    /**
     * Opens group_ plus the id under the shared lock. A null id or a CouchbaseLiteException gives
     * null, and unlike initDb, an IllegalStateException is not caught here.
     */
    @Deprecated
    public Database getDb(String groupId) {
        synchronized (INIT_DB_LOCK) {
            Database db = null;
            if (groupId != null) {
                try {
                    db = mDbManager.openDatabase("group_" + groupId, DbUtils.DEFAULT_GET_DB_OPTIONS);
                } catch (CouchbaseLiteException ex) {
                    android.util.Log.w(TAG, "Couldn't get database " + groupId, ex);
                }
            }
            return db;
        }
    }

    @Deprecated
    public Account getCurrentUserAccount() {
        // Takes the first account of the type; later account changes are not seen once one is
        // cached.
        if (mUserAccount == null) {
            AccountManager am = AccountManager.get(getApplicationContext());
            Account[] accounts = am.getAccountsByType("com.belvomex.hub");
            if (accounts.length > 0) {
                mUserAccount = accounts[0];
            }
        }
        return mUserAccount;
    }

    @Deprecated
    public String getCurrentUserId() {
        // The account name is used as the user id, and the result is null when no account exists.
        return getCurrentUserAccount() != null ? getCurrentUserAccount().name : null;
    }

    @Deprecated
    public Set<String> getGroupIds() {
        // Holding the set's monitor makes the empty check and the reload a single step. An empty
        // stored set triggers a reload on every call.
        synchronized (mGroupIds) {
            if (mGroupIds.isEmpty()) {
                Set<String> savedIds = getPreferences().getStringSet("com.belvomex.hub.Constants.PREF_GROUP_IDS", null);
                if (savedIds != null) {
                    mGroupIds.addAll(savedIds);
                }
            }
            return new HashSet<>(mGroupIds);
        }
    }

    @Deprecated
    public void setGroupIds(Collection<String> groupIds) {
        synchronized (mGroupIds) {
            mGroupIds.clear();
            mGroupIds.addAll(groupIds);
            // A copy is stored, so preferences never hold the live set; apply writes
            // asynchronously.
            getPreferences().edit().putStringSet("com.belvomex.hub.Constants.PREF_GROUP_IDS", new HashSet<>(mGroupIds)).apply();
        }
    }

    @Deprecated
    public void addGroupId(String groupId) {
        synchronized (mGroupIds) {
            mGroupIds.add(groupId);
            getPreferences().edit().putStringSet("com.belvomex.hub.Constants.PREF_GROUP_IDS", new HashSet<>(mGroupIds)).apply();
        }
    }

    @Deprecated
    public void removeGroupId(String groupId) {
        synchronized (mGroupIds) {
            mGroupIds.remove(groupId);
            getPreferences().edit().putStringSet("com.belvomex.hub.Constants.PREF_GROUP_IDS", new HashSet<>(mGroupIds)).apply();
        }
    }

    /**
     * Falls back when the stored id is missing or no longer in the group set: it picks the first
     * id in set iteration order and stores it. Example: stored x with groups {y} returns y after
     * calling setCurrentGroupId(y). With no groups at all it returns the stored value, which may
     * be a stale id or null.
     */
    @Deprecated
    public String getCurrentGroupId() {
        String groupId = getPreferences().getString("com.belvomex.hub.CURRENT_GROUP_ID", null);
        if (groupId == null || !getGroupIds().contains(groupId)) {
            Set<String> allGroupIds = getGroupIds();
            if (!allGroupIds.isEmpty()) {
                groupId = allGroupIds.iterator().next();
                setCurrentGroupId(groupId);
            }
        }
        return groupId;
    }

    @Deprecated
    public void setCurrentGroupId(String groupId) {
        // The id is stored before getCurrentGroup runs, because that method reads the stored id.
        // This lets the nested getCurrentGroupId call find a valid id and skip its fallback.
        getPreferences().edit().putString("com.belvomex.hub.CURRENT_GROUP_ID", groupId).apply();
        mObservableGroup.set(getCurrentGroup());
    }

    @Deprecated
    private Group getCurrentGroup() {
        Group group = null;
        // Tries the current id, then every other id until one has a loadable group document, and
        // makes that id current. A switch calls setCurrentGroupId, which re-enters this method and
        // publishes again.
        String currentGroupId = getCurrentGroupId();
        if (currentGroupId == null && getGroupIds().isEmpty()) {
            return group;
        }

        if (currentGroupId != null) {
            group = tryGetGroup(currentGroupId);
        }

        if (group == null) {
            for (String groupId : getGroupIds()) {
                if (groupId.equals(currentGroupId)) {
                    continue;
                }
                if ((group = tryGetGroup(groupId)) != null) {
                    setCurrentGroupId(groupId);
                    break;
                }
            }
        }

        if (group == null) {

            Set<String> groupIds = getGroupIds();

            if (groupIds != null) {
                if (groupIds.size() > 0) {
                    // Makes one last attempt with the first element of a fresh copy of the id set.
                    String key = (String) groupIds.toArray()[0];
                    group = tryGetGroup(key);
                    if (group != null)
                        setCurrentGroupId(key);
                }
            }
        }

        if(group == null){
            // Reached only when no known id yields a group document, or when the stored id is
            // stale and no ids exist.
            android.util.Log.wtf(TAG, "Current group is null. Current groupId: "+getCurrentGroupId());
        }

        return group;
    }

    @Deprecated
    private Group tryGetGroup(String groupId) {
        // The group document lives in its own database, group_ plus its id, under the same id. A
        // missing database or document gives null, and a missing name becomes an empty string.
        Database database = getDb(groupId);
        if (database == null) {
            return null;
        }
        Document doc = database.getExistingDocument(groupId);
        Group group;
        if (doc == null) {
            group = null;
        } else {
            Map<String,Object> props = doc.getProperties();
            group = new Group();
            group.setId(doc.getId());
            group.setName(DocUtils.getString(props, "name", ""));
            group.setCreatedAt(DocUtils.getDate(props, "createdAt"));
            group.setUpdatedAt(DocUtils.getDate(props, "updatedAt"));
        }
        return group;
    }

    @Deprecated
    public Observable<Group> getCurrentGroupObservable() {
        return mObservableGroup;
    }

    @Deprecated
    public SharedPreferences getPreferences() {
        return mPreferences;
    }

    @Deprecated
    public MixpanelAPI getMixPanel() {
        return mMixPanel;
    }

    @Deprecated
    public EventTracker getTracker() {
        return mEventTracker;
    }

    @Deprecated
    public RemoteLogger getLogger() {
        return mLogger;
    }

    @Deprecated
    public HubCalendar getCalendar(String targetGroupId) {
        final HubCalendar hubCalendar;
        // The first request for a group id builds its calendar from the current user id and that
        // group's database, which may be null. Later calls return the cached calendar even if
        // those values change.
        if (mHubCalendars.containsKey(targetGroupId)) {
            hubCalendar = mHubCalendars.get(targetGroupId);
        } else {
            hubCalendar = new HubCalendar(this, getPreferences(), getCurrentUserId(), targetGroupId, getDb(targetGroupId));
            mHubCalendars.put(targetGroupId, hubCalendar);
        }
        return hubCalendar;
    }

    public void inject(Object obj) {
        // Fills injected fields on objects the graph did not create; it is only valid after
        // onCreate has built the graph.
        mObjectGraph.inject(obj);
    }
}
