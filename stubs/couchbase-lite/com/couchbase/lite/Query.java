// Stands in for Couchbase Lite 1.x's Query on a View: rows in CouchDB key order (then by
// document id), filtered by keys or a key range, optionally reversed, reduced by group level,
// and limited.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * This query has no skip, inclusive-start or inclusive-end settings, unlike Couchbase Lite's
 * Query. A key range therefore always includes both of its end keys, and no rows are skipped
 * before the limit.
 */
public class Query {
    private final Database mDatabase;
    private final View mView;
    private Object mStartKey;
    private Object mEndKey;
    private List<Object> mKeys;
    private boolean mDescending;
    private int mLimit = Integer.MAX_VALUE;
    private int mGroupLevel;
    private boolean mMapOnly;
    private boolean mPrefetch;

    Query(Database database, View view) {
        mDatabase = database;
        mView = view;
    }

    /** The first key of the range: its lower bound, or its upper bound when descending. */
    public void setStartKey(Object startKey) {
        mStartKey = startKey;
    }

    public void setEndKey(Object endKey) {
        mEndKey = endKey;
    }

    public void setKeys(List<Object> keys) {
        mKeys = keys;
    }

    public void setDescending(boolean descending) {
        mDescending = descending;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    public void setGroupLevel(int groupLevel) {
        mGroupLevel = groupLevel;
    }

    public void setMapOnly(boolean mapOnly) {
        mMapOnly = mapOnly;
    }

    public void setPrefetch(boolean prefetch) {
        mPrefetch = prefetch;
    }

    public QueryEnumerator run() throws CouchbaseLiteException {
        List<QueryRow> result = new ArrayList<>();
        synchronized (mDatabase) {
            List<Object[]> rows = select(mView.rows());
            Reducer reducer = mView.getReduce();
            if (reducer != null && !mMapOnly) {
                for (List<Object[]> group : groups(rows)) {
                    List<Object> keys = new ArrayList<>();
                    List<Object> values = new ArrayList<>();
                    for (Object[] row : group) {
                        keys.add(row[0]);
                        values.add(row[1]);
                    }
                    result.add(new QueryRow(mDatabase, groupKey(group.get(0)[0]),
                            reducer.reduce(keys, values, false), null, null));
                }
            } else {
                for (Object[] row : rows) {
                    String docId = (String) row[2];
                    Map<String, Object> props = null;
                    if (mPrefetch) {
                        Database.Rev winner = mDatabase.getWinner(docId);
                        props = Database.properties(docId, winner);
                        props = props == null ? null : Collections.unmodifiableMap(props);
                    }
                    result.add(new QueryRow(mDatabase, row[0], row[1], docId, props));
                }
            }
        }
        return new QueryEnumerator(new ArrayList<>(result.subList(0, Math.min(mLimit, result.size()))));
    }

    /** Sorted rows within the keys or the range. */
    private List<Object[]> select(List<Object[]> rows) {
        Collections.sort(rows, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                int c = Json.collate(a[0], b[0]);
                return c != 0 ? c : ((String) a[2]).compareTo((String) b[2]);
            }
        });
        List<Object[]> selected = new ArrayList<>();
        if (mKeys != null) {
            for (Object key : mKeys) {
                Object k = Json.normalize(key);
                for (Object[] row : rows) {
                    if (Json.collate(row[0], k) == 0) {
                        selected.add(row);
                    }
                }
            }
        } else {
            Object low = Json.normalize(mDescending ? mEndKey : mStartKey);
            Object high = Json.normalize(mDescending ? mStartKey : mEndKey);
            boolean hasLow = (mDescending ? mEndKey : mStartKey) != null;
            boolean hasHigh = (mDescending ? mStartKey : mEndKey) != null;
            for (Object[] row : rows) {
                if ((!hasLow || Json.collate(row[0], low) >= 0) && (!hasHigh || Json.collate(row[0], high) <= 0)) {
                    selected.add(row);
                }
            }
        }
        if (mDescending) {
            Collections.reverse(selected);
        }
        return selected;
    }

    private Object groupKey(Object key) {
        if (mGroupLevel == 0) {
            return null;
        }
        if (key instanceof List) {
            List<?> list = (List<?>) key;
            return new ArrayList<Object>(list.subList(0, Math.min(mGroupLevel, list.size())));
        }
        return key;
    }

    /** Runs of consecutive rows whose keys agree up to the group level (all rows at level 0). */
    private List<List<Object[]>> groups(List<Object[]> rows) {
        List<List<Object[]>> groups = new ArrayList<>();
        List<Object[]> current = null;
        for (Object[] row : rows) {
            if (current == null || Json.collate(groupKey(current.get(0)[0]), groupKey(row[0])) != 0) {
                current = new ArrayList<>();
                groups.add(current);
            }
            current.add(row);
        }
        return groups;
    }
}
