/*
 * Keeps a live count of the current user's pending tasks for a loader consumer. onStartLoading
 * registers a group observer and a database change listener, and both call onContentChanged, which
 * reloads at once while started or marks the content changed for the next start. loadInBackground
 * runs the reduced "pendingTasksByOwner" view query keyed by the current user id. deliverResult
 * caches the count in data, onReset detaches both listeners, and a group switch moves the database
 * listener to the database the application then returns.
 */
package com.belvomex.hubapp.task;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.dataaccess.dao.Group;

import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

/**
 * Loads the number of tasks assigned to the current user that have not yet been completed.
 */
public class AssignedTaskCountLoader extends AsyncTaskLoader<Integer> {

    private static final String TAG = "AssignedTaskCountLoader";

    private HubApplication application;
    /**
     * Last delivered count, kept even while stopped so onStartLoading can hand it back at once;
     * null until the first load finishes or after a reset.
     */
    private Integer data;
    private GroupObserver groupObserver;
    /**
     * The database dbObserver is attached to, held so onReset and a group switch remove the
     * listener from the same instance it was added to.
     */
    private Database currentDatabase;
    private DbObserver dbObserver;
    private String currentGroupId;

    public AssignedTaskCountLoader(Context context, HubApplication application) {
        super(context);
        this.application = application;
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }

        // The observers are registered on the first start after creation or reset. onReset
        // removes them, and onStopLoading leaves them in place.
        if (groupObserver == null) {
            groupObserver = new GroupObserver();
            application.getCurrentGroupObservable().addObserver(groupObserver);
        }

        if (currentDatabase == null) {
            currentDatabase = application.getDb();
        }

        if (dbObserver == null) {
            dbObserver = new DbObserver();
            currentDatabase.addChangeListener(dbObserver);
        }

        if (currentGroupId == null) {
            currentGroupId = application.getCurrentGroupId();
        }

        // onContentChanged while stopped only sets a flag, so takeContentChanged catches changes
        // missed during the stop; a null cache means no load has finished yet.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    public Integer loadInBackground() {
        View tasksView = application.getDb().getExistingView("pendingTasksByOwner");
        Query query = tasksView.createQuery();
        query.setKeys(Collections.singletonList(application.getCurrentUserId()));
        // Turning off map-only runs the view's reduce, so the single requested key yields at most
        // one row whose value is the count.
        query.setMapOnly(false);
        int result;
        try {
            QueryEnumerator rows = query.run();
            result = 0;
            // No row means no matching tasks, so the count stays 0, the same value returned when
            // the query fails.
            if (rows.getCount() > 0) {
                QueryRow row = rows.getRow(0);
                result = (Integer) row.getValue();
            }
        } catch (CouchbaseLiteException ex) {
            Log.e(TAG, "Couldn't load pending assigned tasks", ex);
            result = 0;
        }
        return result;
    }

    @Override
    public void deliverResult(Integer data) {
        // Results arriving after a reset are dropped; while stopped they are cached but not passed
        // on.
        if (!isReset()) {
            this.data = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        data = null;
        if (groupObserver != null) {
            application.getCurrentGroupObservable().deleteObserver(groupObserver);
            groupObserver = null;
        }
        if (dbObserver != null) {
            // Must run before currentDatabase is cleared below, since the listener is removed from
            // that stored instance.
            currentDatabase.removeChangeListener(dbObserver);
            dbObserver = null;
        }
        currentDatabase = null;
        currentGroupId = null;
    }

    private class DbObserver implements Database.ChangeListener {

        @Override
        public void changed(Database.ChangeEvent changeEvent) {
            for (DocumentChange change : changeEvent.getChanges()) {
                String docType = (String) change.getAddedRevision().getPropertyForKey("type");
                // One matching document is enough to trigger a single reload for the whole batch. A
                // deleted document no longer carries its type, so it may have been a task.
                if (change.getAddedRevision().isDeleted() || "Task".equals(docType) || "RepeatingTask".equals(docType)) {
                    onContentChanged();
                    break;
                }
            }
        }

    }

    private class GroupObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {
            Group selected = (Group) data;
            // A null selection, or the group already tracked, leaves the listener and data alone.
            if (selected == null || selected.getId().equals(currentGroupId)) {
                return;
            }

            currentGroupId = selected.getId();

            // The listener leaves the old database before attaching to the one the application now
            // returns, so changes in the previous group stop triggering reloads.
            if (dbObserver != null) {
                currentDatabase.removeChangeListener(dbObserver);
            }
            dbObserver = new DbObserver();
            currentDatabase = application.getDb();
            currentDatabase.addChangeListener(dbObserver);

            // Forces a reload now if started, or on the next start otherwise.
            onContentChanged();
        }

    }

}
