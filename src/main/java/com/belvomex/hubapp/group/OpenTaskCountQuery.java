/*
 * Counts the tasks that are still open across the whole database with a map/reduce view. The
 * mapper emits one row per task or repeating task that is neither completed nor deleted. query()
 * runs the reducer over every row at once and returns that single total, or 0 when there are no
 * rows.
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
import com.belvomex.hubapp.util.DocUtils;

import java.util.List;
import java.util.Map;

public class OpenTaskCountQuery extends ViewQuery<Integer> {

    public OpenTaskCountQuery(Database db) {
        // The reducer is passed so the view can return a reduced total, and "4" is the version
        // string handed with the map and reduce functions to the base class.
        super(db, "openTaskCount", new ViewMapper(), new ViewReducer(), "4");
    }

    @Override
    public Integer query() throws Exception {
        Query query = getQuery();
        // Turning map-only off makes the query run the reducer, and with no group level set, all
        // rows fold into one total row.
        query.setMapOnly(false);
        QueryEnumerator results = query.run();
        // An empty view returns no rows at all rather than a row holding 0, so that case returns 0
        // directly.
        if (results.getCount() == 0) {
            return 0;
        } else {
            QueryRow total = results.getRow(0);
            return (Integer) total.getValue();
        }
    }

    private static class ViewReducer implements Reducer {
        @Override
        public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
            // The count is the size of the value list, so the emitted 1 is never read.
            return values.size();
        }
    }

    private static class ViewMapper implements Mapper {
        @Override
        public void map(Map<String, Object> document, Emitter emitter) {
            String type = DocUtils.getString(document, "type", null);
            if (TextUtils.equals(type, "Task") || TextUtils.equals(type, "RepeatingTask")) {
                // Missing completed or isDeleted fields default to false, so a task with neither
                // field counts as open.
                boolean completed = DocUtils.getBoolean(document, "completed", false);
                boolean isDeleted = DocUtils.getBoolean(document, "isDeleted", false);
                if (!completed && !isDeleted) {
                    emitter.emit(document.get("_id"), 1);
                }
            }
        }
    }
}
