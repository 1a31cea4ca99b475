/*
 * Lists all task groups that are not deleted, newest or highest positioned first, as TaskList
 * objects. The map-only view keys each task group by its explicit position, or by its creation
 * time in milliseconds when there is none. query() reads the rows in descending key order and
 * builds each TaskList from the prefetched document properties.
 */
package com.belvomex.hubapp.group;

import android.text.TextUtils;

import com.couchbase.lite.Database;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.belvomex.hubapp.util.DocUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TaskListsQuery extends ViewQuery<List<TaskList>> {

    public TaskListsQuery(Database db) {
        // This is a map-only view with no reducer, so it uses the constructor that passes a null
        // reducer.
        super(db, "TaskGroup/all", new ViewMapper(), "2");
    }

    @Override
    protected List<TaskList> query() throws Exception {
        Query query = getQuery();
        // Descending order returns the largest position, or the latest creation time, first.
        query.setDescending(true);
        // Prefetch loads each row's document properties along with the row, and the loop below
        // relies on them.
        query.setPrefetch(true);
        QueryEnumerator results = query.run();
        // The list is sized up front from the row count.
        List<TaskList> taskLists = new ArrayList<>(results.getCount());
        for (QueryRow row : results) {
            TaskList taskList = TaskList.fromDocumentProperties(row.getDocumentProperties());
            taskLists.add(taskList);
        }
        return taskLists;
    }

    private static class ViewMapper implements Mapper {
        @Override
        public void map(Map<String, Object> document, Emitter emitter) {
            String type = DocUtils.getString(document, "type", null);
            if (!TextUtils.isEmpty(type) && TextUtils.equals(type, "TaskGroup")) {
                // A missing isDeleted field means the task group is not deleted.
                boolean isDeleted = DocUtils.getBoolean(document, "isDeleted", false);
                if (!isDeleted) {
                    Double position = DocUtils.getDouble(document, "position", null);
                    // This key mirrors TaskList.getPosition: an explicit position first, else
                    // createdAt in milliseconds. A task group with neither is not emitted and so
                    // never appears in the results.
                    if (position != null) {
                        emitter.emit(position, null);
                    } else {
                        Date createdAtDate = DocUtils.getDate(document, "createdAt");
                        if (createdAtDate != null) {
                            emitter.emit(createdAtDate.getTime(), null);
                        }
                    }
                }
            }
        }
    }
}
