/*
 * Counts tasks per creator for reports with a map/reduce view. The mapper emits one row keyed by
 * createdBy for each document typed "Task" that has a creator. query() runs the reducer with group
 * level 1 and returns a map from creator id to the number of tasks.
 */
package com.belvomex.hubapp.group;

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

public class TaskCountsByCreatorQuery extends ViewQuery<Map<String, Integer>> {

    private static final ViewMapper MAPPER = new ViewMapper();
    private static final ViewReducer REDUCER = new ViewReducer();

    public TaskCountsByCreatorQuery(Database db) {
        super(db, "reports/tasksByCreator", MAPPER, REDUCER, "1");
    }

    @Override
    protected Map<String, Integer> query() throws Exception {
        Query query = getQuery();
        query.setMapOnly(false);
        // Group level 1 gives one reduced row per distinct createdBy key.
        query.setGroupLevel(1);
        QueryEnumerator results = query.run();
        Map<String, Integer> counts = new HashMap<>();
        for (QueryRow row : results) {
            String createdBy = (String) row.getKey();
            // The value is read as a Number and converted with intValue, so any numeric type the
            // reduce step returns works.
            Number value = (Number) row.getValue();
            counts.put(createdBy, value.intValue());
        }
        return counts;
    }

    private static class ViewReducer implements Reducer {
        @Override
        public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
            // The count is the number of values, and the emitted 1 is never summed.
            return values.size();
        }
    }

    private static class ViewMapper implements Mapper {
        @Override
        public void map(Map<String, Object> document, Emitter emitter) {
            String type = (String) document.get("type");
            String createdBy = (String) document.get("createdBy");
            // Only plain "Task" documents count, not "RepeatingTask" ones. Deleted and completed
            // tasks are not filtered out here.
            if (type != null && type.equals("Task") && createdBy != null ) {
                emitter.emit(createdBy, 1);
            }
        }
    }
}
