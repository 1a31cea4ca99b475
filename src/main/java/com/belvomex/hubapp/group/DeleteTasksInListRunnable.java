/*
 * Soft-deletes every task in a task list. It reads the "Task/byTaskGroupId" view for rows whose
 * key starts with the list id and applies DeleteDocUpdater, stamped with the user, to each row's
 * document. A CouchbaseLiteException is caught in run and only logged.
 */
package com.belvomex.hubapp.group;

import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.belvomex.hubapp.util.DeleteDocUpdater;

public class DeleteTasksInListRunnable implements Runnable {
    private static final String TAG = "DeleteTasksInListRunnable";

    private final Database mDb;
    private final String mUserId;
    private final String mTaskListId;

    public DeleteTasksInListRunnable(Database db, String userId, String taskListId) {
        mDb = db;
        mUserId = userId;
        mTaskListId = taskListId;
    }

    @Override
    public void run() {
        try {
            runOrThrow();
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "failed to delete tasks in list " + mTaskListId, e);
        }
    }

    private void runOrThrow() throws CouchbaseLiteException {
        // The view must already be registered in this database, since no mapper is given here.
        View view = mDb.getExistingView("Task/byTaskGroupId");
        Query query = view.createQuery();
        // null collates lowest and Double.MAX_VALUE is the top number, so the range covers every
        // [listId, number] key. Second keys that are strings or arrays collate after numbers and
        // fall outside.
        query.setStartKey(new Object[] { mTaskListId, null });
        query.setEndKey(new Object[] { mTaskListId, Double.MAX_VALUE });

        QueryEnumerator results = query.run();

        for (QueryRow row : results) {
            // An exception on one row stops the loop, and the tasks already updated stay deleted.
            row.getDocument().update(new DeleteDocUpdater(mUserId));
        }
    }
}
