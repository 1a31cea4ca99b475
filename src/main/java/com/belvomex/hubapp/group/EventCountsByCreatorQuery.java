/*
 * Counts Event documents per creator with a map/reduce view. The mapper emits each Event's
 * createdBy. Querying with the reducer grouped at level 1 yields one row per creator with its
 * count, collected into a map. For example, three Events by "u1" and one by "u2" give {"u1": 3,
 * "u2": 1}.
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

public class EventCountsByCreatorQuery extends ViewQuery<Map<String, Integer>> {
    private static final ViewMapper MAPPER = new ViewMapper();
    private static final ViewReducer REDUCER = new ViewReducer();

    public EventCountsByCreatorQuery(Database db) {
        super(db, "reports/eventsByCreator", MAPPER, REDUCER, "1");
    }

    @Override
    protected Map<String, Integer> query() throws Exception {
        Query query = getQuery();
        // Map-only is switched off so the reducer runs. Without it the rows would be single emits
        // with value 1, not counts.
        query.setMapOnly(false);
        // Group level 1 gives one reduced row per distinct creator key instead of one total.
        query.setGroupLevel(1);

        QueryEnumerator results = query.run();

        Map<String, Integer> counts = new HashMap<>();

        for (QueryRow row : results) {
            // The key cast holds because the mapper only emits non-null String creators.
            counts.put((String) row.getKey(), ((Number) row.getValue()).intValue());
        }

        return counts;
    }

    private static class ViewReducer implements Reducer {
        @Override
        public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
            // Counts the values given. The emitted 1 itself is never read.
            return values.size();
        }
    }

    private static class ViewMapper implements Mapper {
        @Override
        public void map(Map<String, Object> document, Emitter emitter) {
            String type = (String) document.get("type");
            String createdBy = (String) document.get("createdBy");

            if (type != null && type.equals("Event")) {
                if (createdBy != null) {
                    emitter.emit(createdBy, 1);
                }
            }
        }
    }
}
