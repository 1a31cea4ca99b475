package com.belvomex.hubapp.calendar;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.content.AsyncTaskLoader;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.dataaccess.dao.Group;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * AsyncTaskLoader used to asynchronously load Calendar documents from Couchbase.
 */
public class CalendarLoader extends AsyncTaskLoader<CalendarIndex> {

    private ContentObserver calendarObserver;
    private DatabaseObserver mDatabaseObserver;
    private GroupObserver groupObserver;
    private CalendarIndex data;

    private HubApplication application;
    private String groupId;

    private CalendarDate fromDate;
    private CalendarDate toDate;
    private boolean hubEventsOnly;
    private Collection<String> mWhoTags;

    /**
     * Constructs the CalendarLoader for loading calendar documents from Couchbase.
     *
     * @param context Application context to use for registering the loader
     * @param application HubApplication used for accessing associated Couchbase databases
     * @param fromDate First CalendarDate in range of events to load
     * @param toDate Last CalendarDate in range of events to load
     * @param hubEventsOnly Determine whether the returned CalendarIndex should conclude external
     *                      or "Hub" calendar documents only.
     * @param whoTags Determine whether or not events associated with given WHO tags should be included.
     */
    public CalendarLoader(Context context, HubApplication application, CalendarDate fromDate, CalendarDate toDate, boolean hubEventsOnly, Collection<String> whoTags) {
        super(context);

        this.application = application;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.hubEventsOnly = hubEventsOnly;
        // A null whoTags becomes an empty set, so null is never passed on to getCalendarIndex.
        this.mWhoTags = whoTags == null ? Collections.<String>emptySet(): whoTags;
    }

    /**
     * Returns a CalendarIndex loaded from Couchbase for the current group across the given CalendarDate
     * range specified by the fromDate and toDate fields in the class constructor.
     *
     * @return CalendarIndex representing CalendarEvents for the current group in the given date range
     */
    @Override
    public CalendarIndex loadInBackground() {
        // groupId is set in onStartLoading, not in the constructor.
        HubCalendar calendar = application.getCalendar(groupId);
        // The flag is inverted here: true asks getCalendarIndex to include external events.
        return calendar.getCalendarIndex(new Date(fromDate.toUTCMillis()), new Date(toDate.toUTCMillis()), !hubEventsOnly, mWhoTags);
    }

    /**
     * Sets the current CalendarIndex data and calls the super's deliverResult method if it's
     * not been reset.
     *
     * @param data CalendarIndex instance to use as the current data for the loader
     */
    @Override
    public void deliverResult(CalendarIndex data) {
        // After a reset, results are dropped so a late background load cannot repopulate data.
        if (isReset()) {
            return;
        }

        // The result is cached even while stopped, so the next onStartLoading can deliver it at
        // once.
        this.data = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // The group is fixed at first start. Later changes arrive through GroupObserver.
        if (groupId == null) {
            groupId = application.getCurrentGroupId();
        }
        if (data != null) {
            deliverResult(data);
        }
        // Each observer is registered only once. onReset unregisters them and nulls the fields, so
        // a restart registers them again.
        if (mDatabaseObserver == null) {
            mDatabaseObserver = new DatabaseObserver();
            application.getDb(groupId).addChangeListener(mDatabaseObserver);
        }
        if (groupObserver == null) {
            groupObserver = new GroupObserver();
            application.getCurrentGroupObservable().addObserver(groupObserver);
        }
        if (calendarObserver == null) {
            // new Handler() binds to the calling thread's looper, so onChange runs on the thread
            // that started loading.
            calendarObserver = new ContentObserver(new Handler()) {

                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    onContentChanged();
                }
            };
            // Passing true also reports changes under descendant URIs, so an edit to any single
            // device event triggers a reload.
            getContext().getContentResolver().registerContentObserver(CalendarContract.Events.CONTENT_URI, true, calendarObserver);
        }
        // Reload when a change arrived while stopped or nothing is cached yet. Otherwise the
        // cached index stands.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels an in-flight load but keeps the cached data and the observers.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Make sure the loader is stopped
        onStopLoading();

        // Reset the data
        if (data != null) {
            data = null;
        }

        // Remove database change listeners
        if (mDatabaseObserver != null) {
            application.getDb(groupId).removeChangeListener(mDatabaseObserver);
            mDatabaseObserver = null;
        }

        // Stop watching for group changes
        if (groupObserver != null) {
            application.getCurrentGroupObservable().deleteObserver(groupObserver);
            groupObserver = null;
        }

        // Stop listening for device calendar changes
        if (calendarObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(calendarObserver);
            calendarObserver = null;
        }

    }

    /**
     * Content observer for updating current loader instance if the current group changes
     */
    private class GroupObserver implements Observer {

        @Override
        public void update(Observable observable, Object o) {
            // Only a Group notification moves the database listener, but any notification triggers
            // a reload.
            if (o != null && o instanceof Group) {
                String oldGroupId = groupId;
                String newGroupId = ((Group) o).getId();

                if (mDatabaseObserver != null) {
                    // The listener is removed from the old group's database before being added to
                    // the new one, so only one database feeds it.
                    application.getDb(oldGroupId).removeChangeListener(mDatabaseObserver);
                }
                application.getDb(newGroupId).addChangeListener(mDatabaseObserver);
                groupId = newGroupId;
            }
            onContentChanged();
        }
    }

    private class DatabaseObserver implements Database.ChangeListener {

        @Override
        public void changed(Database.ChangeEvent changeEvent) {
            for (DocumentChange change : changeEvent.getChanges()) {
                // Each changed document is read to check its type. The loop breaks on the first
                // "Event" so a batch causes only one reload.
                Document document = changeEvent.getSource().getDocument(change.getDocumentId());
                if ("Event".equals(document.getProperty("type"))) {
                    onContentChanged();
                    break;
                }
            }
        }
    }

}
