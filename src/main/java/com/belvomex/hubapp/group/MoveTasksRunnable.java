/*
 * Moves a list of tasks into a task group and places them after the group's current last task. It
 * reads the highest position in the target group once. Then it updates each task in order with the
 * next whole-number step, stamping updatedBy and updatedAt.
 */
package com.belvomex.hubapp.group;

import android.text.TextUtils;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.UnsavedRevision;
import com.belvomex.hubapp.util.DocUtils;

import java.util.List;
import java.util.Map;

public class MoveTasksRunnable implements Runnable {
    private static final String TAG = "MoveTasksRunnable";
    private final Database mDb;
    private final String mUserId;
    private final List<String> mTaskIds;
    private final String mTaskGroupId;

    public MoveTasksRunnable(Database db,
                             String userId,
                             List<String> taskIds,
                             String taskGroupId) {
        mDb = db;
        mUserId = userId;
        mTaskIds = taskIds;
        mTaskGroupId = taskGroupId;
    }

    @Override
    public void run() {
        try {
            // A CouchbaseLiteException from the lookup or from any task stops the loop; tasks
            // already moved keep their new group.
            double position = getStartingPosition();

            for (int i = 0; i < mTaskIds.size(); i++) {
                // Example: if the group's top position is 4.5, three tasks get 5.5, 6.5 and 7.5. A
                // missing or already-grouped task still uses up its slot.
                moveTask(mTaskIds.get(i), position + 1 + (i * 1));
            }
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "failed to move tasks to list " + mTaskGroupId, e);
        }
    }

    private double getStartingPosition() throws CouchbaseLiteException {
        Query query = mDb.getExistingView("Task/byTaskGroupId").createQuery();
        query.setDescending(true);
        query.setPrefetch(true);
        // Descending range over this group's keys: start at an empty array and
        // end at false, so the first row holds the highest position.
        query.setStartKey(new Object[]{mTaskGroupId, new String[0]});
        query.setEndKey(new Object[]{mTaskGroupId, false});
        // Limit 1 with descending order returns only the highest-positioned task; an empty group
        // starts from 0, so the first moved task gets 1.
        query.setLimit(1);
        QueryEnumerator rows = query.run();
        return rows.getCount() == 0
                ? 0
                : DocUtils.getDouble(rows.getRow(0).getDocumentProperties(), "position", (double) 0);
    }

    private void moveTask(final String taskId, final double position) throws CouchbaseLiteException {
        Document doc = mDb.getExistingDocument(taskId);

        // A missing task is only logged and the rest still move.
        if (doc == null) {
            Log.w(TAG, "failed to move missing task " + taskId);
        } else {
            doc.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision newRevision) {
                    boolean changed;

                    Map<String, Object> props = newRevision.getProperties();
                    // A task already in the target group is left untouched and keeps its old
                    // position.
                    if (TextUtils.equals(DocUtils.getString(props, "parentId"), mTaskGroupId)) {
                        changed = false;
                    } else {
                        props.put("parentId", mTaskGroupId);
                        props.put("position", position);
                        props.put("updatedBy", mUserId);
                        props.put("updatedAt", DocUtils.nowDateString());
                        changed = true;
                    }

                    return changed;
                }
            });
        }
    }
}
