/*
 * Counts events that have not yet ended. The map function emits one row per non-deleted Event,
 * keyed by its end time. The query starts its range at the current time, and the reducer counts
 * the rows that remain.
 */
package com.belvomex.hubapp.group;

import android.text.TextUtils;
import android.util.Log;

import com.couchbase.lite.Database;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.Reducer;
import com.belvomex.hubapp.shared.EventRecurrence;
import com.belvomex.hubapp.shared.SharedCalendarHelper;
import com.belvomex.hubapp.util.DocUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class FutureEventCountQuery extends ViewQuery<Integer> {
    private static final String TAG = FutureEventCountQuery.class.getSimpleName();

    public FutureEventCountQuery(Database db) {
        super(db, "futureEventCount", new ViewMapper(), new ViewReducer(), "1");
    }

    @Override
    protected Integer query() throws Exception {
        Query query = getQuery();
        // Keys compare as strings, so only end times in the same format and at or after now are
        // counted; setMapOnly(false) makes the reducer run.
        query.setStartKey(DocUtils.formatDateString(new Date()));
        query.setMapOnly(false);
        QueryEnumerator rows = query.run();
        // No rows means no matching events, so 0 is returned instead of reading a missing row.
        return rows.getCount() == 0 ? Integer.valueOf(0) : (Integer) rows.getRow(0).getValue();
    }

    /**
     * Returns how many values it is given, not their sum, so each emitted 1 counts once.
     */
    private static class ViewReducer implements Reducer {
        @Override
        public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
            return values.size();
        }
    }

    private static class ViewMapper implements Mapper {
        @Override
        public void map(Map<String, Object> document, Emitter emitter) {
            if (DocUtils.hasType(document, "Event")
                    && !DocUtils.isDeleted(document)) {
                String rrule = DocUtils.getString(document, "rrule", null);
                if (TextUtils.isEmpty(rrule)) {
                    mapSingleEvent(document, emitter);
                } else {
                    mapRecurringEvent(rrule, emitter);
                }
            }
        }

        /**
         * Prefers allDayEndDate over endDate; an event with neither is not emitted and never
         * counted.
         */
        private void mapSingleEvent(Map<String, Object> document, Emitter emitter) {
            String allDayEndDate = DocUtils.getString(document, "allDayEndDate", null);
            if (!TextUtils.isEmpty(allDayEndDate)) {
                emitter.emit(allDayEndDate, 1);
            } else {
                String endDate = DocUtils.getString(document, "endDate", null);
                if (!TextUtils.isEmpty(endDate)) {
                    emitter.emit(endDate, 1);
                }
            }
        }

        /**
         * Keys a recurring event by the rule's UNTIL date when parseRRuleUntil yields one;
         * otherwise it gets the far-future key.
         */
        private void mapRecurringEvent(String rrule, Emitter emitter) {
            EventRecurrence rule = new EventRecurrence();
            try {
                rule.parse(rrule);
            } catch (EventRecurrence.InvalidFormatException e) {
                Log.e(TAG, "failed to parse rrule: " + rrule, e);
            }
            Date until = null;
            if (rule.until != null) {
                until = SharedCalendarHelper.parseRRuleUntil(rule.until);
            }

            if (until != null) {
                emitter.emit(DocUtils.formatDateString(until), 1);
            } else {
                /* no end date: use a far-future key so the event always counts */
                emitter.emit("2100-12-31T23:59:59Z", 1);
            }
        }
    }
}
