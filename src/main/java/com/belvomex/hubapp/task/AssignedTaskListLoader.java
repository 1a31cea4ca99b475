/*
 * Loads, off the main thread, the properties of every task document listed under the current user
 * in the "Task/byAssignedTo" view, for AssignedTaskListActivity's list. onStartLoading re-delivers
 * the cached list, attaches a change listener to the database once and starts a load when content
 * changed or nothing is cached. The listener reloads when a changed document is gone or is a Task
 * or RepeatingTask. Each row is copied and, when the user document has a usable full name, tagged
 * with a short owner name.
 */
package com.belvomex.hubapp.task;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.couchbase.lite.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignedTaskListLoader extends AsyncTaskLoader<List<Map<String, Object>>> {

    private static final String TAG = "TaskListLoader";

    private List<Map<String, Object>> mData;
    private Database mDatabase;
    private DatabaseListener mDatabaseListener;
    private String mUserId;

    public AssignedTaskListLoader(Context context, Database database, String userId) {
        super(context);
        mDatabase = database;
        mUserId = userId;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        if (mData != null) {
            deliverResult(mData);
        }

        if (mDatabaseListener == null) {
            mDatabaseListener = new DatabaseListener();
            mDatabase.addChangeListener(mDatabaseListener);
        }

        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    public List<Map<String, Object>> loadInBackground() {
        View tasksView = mDatabase.getExistingView("Task/byAssignedTo");
        Query query = tasksView.createQuery();
        // Descending order makes the start key the high end, so the range covers keys whose first
        // element is mUserId and whose second collates from an empty array down to false.
        query.setDescending(true);

        // Prefetch loads each row's document with the query, so getDocumentProperties below has
        // the full properties.
        query.setPrefetch(true);

        query.setStartKey(new Object[]{ mUserId, new String[0] });
        query.setEndKey(new Object[]{ mUserId, false });

        String ownerName;
        List<Map<String, Object>> documentProperties;
        try {
            Document userDoc = mDatabase.getExistingDocument(mUserId);
            // A missing user document leaves ownerName null, so no row is tagged.
            ownerName = userDoc != null ? abbreviateName((String) userDoc.getProperty("fullName")) : null;
            QueryEnumerator rows = query.run();
            documentProperties = new ArrayList<Map<String, Object>>(rows.getCount());
            for (QueryRow taskRow : rows) {
                // Copied so ownerName can be added without touching the row's own property map.
                Map<String, Object> taskProperties = new HashMap<String, Object>(taskRow.getDocumentProperties());
                if (!TextUtils.isEmpty(ownerName)) {
                    taskProperties.put("ownerName", ownerName);
                }
                documentProperties.add(taskProperties);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Couldn't load all tasks", ex);
            // Any failure, including a fullName that is not a string, yields an empty list rather
            // than an error.
            documentProperties = Collections.emptyList();
        }

        return documentProperties;
    }

    @Override
    public void deliverResult(List<Map<String, Object>> data) {
        if (!isReset()) {
            mData = data;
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
        mData = null;
        if (mDatabaseListener != null) {
            mDatabase.removeChangeListener(mDatabaseListener);
            mDatabaseListener = null;
        }
    }

    /**
     * Shortens a full name to first name plus last initial: "  Jane  Doe " trims to "Jane  Doe",
     * splits once at the first space into "Jane" and " Doe", and gives "Jane D."; a single word
     * comes back unchanged, and null or empty gives "", which the caller skips.
     */
    private String abbreviateName(String fullName) {
        String firstName;
        if (TextUtils.isEmpty(fullName)) {
            firstName = "";
        } else {
            String[] tokens = fullName.trim().split(" ", 2);
            firstName = tokens[0];
            if (tokens.length != 1) {
                char lastNameInitial = tokens[1].trim().charAt(0);
                firstName = String.format("%s %c.", firstName, lastNameInitial);
            }
        }

        return firstName;
    }

    private class DatabaseListener implements Database.ChangeListener {

        @Override
        public void changed(Database.ChangeEvent changeEvent) {
            for (DocumentChange change : changeEvent.getChanges()) {
                Database db = changeEvent.getSource();
                Document doc = db.getExistingDocument(change.getDocumentId());
                if (doc == null) {
                    // A deleted document may have been a listed task, so reload.
                    onContentChanged();
                    break;
                }
                // The type is read from the changed revision itself, not the document's current
                // one.
                String docType = (String) doc.getRevision(change.getRevisionId()).getProperty("type");
                if ("Task".equals(docType) || "RepeatingTask".equals(docType)) {
                    onContentChanged();
                    break;
                }
            }
        }

    }

}
