/*
 * Counts pending tasks per task group with a map/reduce view keyed by each task's parentId. The
 * mapper emits one row per task or repeating task that is not deleted, not completed and has a
 * parent id. query() runs the reducer with group level 1, so each distinct parent id yields one
 * counted row, and collects those rows into a map from group id to count.
 */
package com.belvomex.hubapp.group;

import android.text.TextUtils;

import com.couchbase.lite.Database;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.Reducer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PendingTaskCountQuery extends ViewQuery<Map<String,Integer>> {

    /**
     * The same mapper and reducer instances are shared by every query object.
     */
    private static final ViewMapper MAPPER = new ViewMapper();
    private static final ViewReducer REDUCER = new ViewReducer();

    public PendingTaskCountQuery(Database db) {
        super(db, "pendingTasksByGroup", MAPPER, REDUCER, "2");
    }

    @Override
    protected Map<String,Integer> query() throws Exception {
        Query query = getQuery();
        query.setMapOnly(false);
        // Group level 1 produces one reduced row per distinct group id key instead of one overall
        // total.
        query.setGroupLevel(1);
        QueryEnumerator results = query.run();
        Map<String, Integer> groupCounts = new HashMap<>();
        // Groups with no pending tasks produce no row, so they are absent from the map rather than
        // mapped to 0.
        for (QueryRow row : results) {
            Integer count = (Integer) row.getValue();
            String groupId = (String) row.getKey();
            groupCounts.put(groupId, count);
        }
        return groupCounts;
    }

    private static class ViewReducer implements Reducer {
        @Override
        public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
            // Only the number of values matters, so the null values emitted by the mapper are
            // counted just like any other value.
            return values.size();
        }
    }

    private static class ViewMapper implements Mapper {
        @Override
        public void map(Map<String, Object> document, Emitter emitter) {
            String type = (String) document.get("type");
            if ("Task".equals(type) || "RepeatingTask".equals(type)) {
                String taskGroupId = (String) document.get("parentId");
                Boolean isDeleted = (Boolean) document.get("isDeleted");
                Boolean isCompleted = (Boolean) document.get("completed");
                // A null flag counts as false, so a task missing either field is still treated as
                // pending.
                if ((isDeleted == null || !isDeleted) && (isCompleted == null || !isCompleted)) {
                    // Tasks with a null or empty parentId have no group to count against, so they
                    // are skipped.
                    if (!TextUtils.isEmpty(taskGroupId)) {
                        emitter.emit(taskGroupId, null);
                    }
                }
            }
        }
    }
}
