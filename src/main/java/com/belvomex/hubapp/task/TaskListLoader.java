/*
 * Loads the tasks of one task group from a Couchbase Lite view for an Android loader, and gives
 * each task map an "ownerName" made from the initials of its owner's "fullName", taken from a
 * second view of users. onStartLoading hands back any cached list, registers a database change
 * listener and a single-thread executor, and forces a load when there is no data or a change
 * arrived while the loader was stopped. loadInBackground runs the user query on that executor
 * while it runs the task query itself, then joins the two. onReset releases the listener, the
 * executor and the cache.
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
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskListLoader extends AsyncTaskLoader<List<Map<String, Object>>> {

    private static final String TAG = "TaskListLoader";

    private Database mDatabase;
    /**
     * Holds the last result even while stopped, so the next start can hand it back without a
     * reload; only onReset clears it.
     */
    private List<Map<String, Object>> mData;
    private DatabaseListener mDatabaseListener;
    /**
     * Created in onStartLoading and shut down in onReset, so loadInBackground expects loads to run
     * only between those two calls.
     */
    private ExecutorService mExecutorService;
    private String mTaskGroupId;

    public TaskListLoader(Context context, Database database, String taskGroupId) {
        super(context);

        mDatabase = database;
        mTaskGroupId = taskGroupId;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        if (mData != null) {
            deliverResult(mData);
        }

        // Registered once until a reset, so a restart after a stop does not add a second listener.
        if (mDatabaseListener == null) {
            mDatabaseListener = new DatabaseListener();
            mDatabase.addChangeListener(mDatabaseListener);
        }

        if (mExecutorService == null) {
            mExecutorService = Executors.newSingleThreadExecutor();
        }

        // takeContentChanged returns and clears the flag that onContentChanged set while the
        // loader was stopped, so changes made during that time cause one reload on restart.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    public List<Map<String, Object>> loadInBackground() {
        // Create the query
        View view = mDatabase.getExistingView("Task/byTaskGroupId");
        Query query = view.createQuery();
        query.setDescending(true);
        query.setPrefetch(true);
        // In a descending query the start key is the upper bound and the end key the lower, so
        // rows are read from [groupId, []] down to [groupId, false] and stay within this group's
        // keys.
        query.setStartKey(new Object[]{mTaskGroupId, new String[]{}});
        query.setEndKey(new Object[]{mTaskGroupId, false});

        // Load data from query
        List<Map<String, Object>> data;
        try {
            // Run user query in background so it can load while task query runs
            Future<QueryEnumerator> userEnumeratorFuture =
                    mExecutorService.submit(new Callable<QueryEnumerator>() {
                        @Override
                        public QueryEnumerator call() throws Exception {
                            View userView = mDatabase.getExistingView("User/all");
                            Query userQuery = userView.createQuery();
                            userQuery.setPrefetch(true);
                            return userQuery.run();
                        }
                    });

            // The task query runs on this thread while the user query runs on the executor; get()
            // then blocks until the users are ready.
            QueryEnumerator taskEnumerator = query.run();
            QueryEnumerator userEnumerator = userEnumeratorFuture.get();
            data = new ArrayList<>(taskEnumerator.getCount());
            for (QueryRow row : taskEnumerator) {
                // Copied into a new HashMap so that adding "ownerName" does not change the row's
                // own property map.
                Map<String, Object> properties = new HashMap<>(row.getDocumentProperties());
                if (properties.containsKey("ownerId") && properties.get("ownerId") != null) {
                    String ownerId = (String) properties.get("ownerId");

                    // Rewind the user rows before searching them again
                    userEnumerator.reset();
                    for (QueryRow userRow : userEnumerator) {
                        // Owners are matched by document id; a task whose owner is not among the
                        // users gets no "ownerName" key.
                        if (userRow.getDocumentId().equals(ownerId)) {
                            String ownerName = (String) userRow.getDocument().getProperty("fullName");
                            properties.put("ownerName", abbreviateName(ownerName));
                            break;
                        }
                    }
                }

                data.add(properties);
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "Couldn't load all tasks", ex);
            data = Collections.emptyList();
        }

        return data;
    }

    @Override
    public void deliverResult(List<Map<String, Object>> data) {
        // Results that arrive after a reset are dropped, so a released loader does not refill its
        // cache.
        if (isReset()) {
            return;
        }

        mData = data;

        if (isStarted()) {
            super.deliverResult(data);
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

        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }
    }

    /**
     * Takes the first character of each space-separated word. For example, " Mary  Ann Smith " is
     * trimmed and split into "Mary", "", "Ann", "Smith"; the empty part is skipped, giving "MAS".
     * A null or empty name gives "".
     */
    private String abbreviateName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }

        String[] nameParts = name.trim().split(" ");
        StringBuilder result = new StringBuilder(nameParts.length);
        for (String part : nameParts) {
            part = part.trim();
            if (part.length() > 0) {
                result.append(part.substring(0, 1));
            }
        }
        return result.toString();
    }

    /**
     * Calls onContentChanged, which reloads at once if the loader is started or sets the flag read
     * in onStartLoading. It stops at the first relevant change because one reload covers the whole
     * batch.
     */
    private class DatabaseListener implements Database.ChangeListener {

        @Override
        public void changed(Database.ChangeEvent event) {
            for (DocumentChange change : event.getChanges()) {
                Document document = event.getSource().getExistingDocument(change.getDocumentId());
                SavedRevision revision = document != null ? document.getRevision(change.getRevisionId()) : null;
                if (revision == null || revision.isDeletion()) {
                    // A deleted document no longer carries its type, so it may have been a task.
                    onContentChanged();
                    break;
                }
                String type = (String) revision.getProperty("type");
                if ("Task".equals(type) || "RepeatingTask".equals(type)) {
                    onContentChanged();
                    break;
                }
            }
        }
    }
}
