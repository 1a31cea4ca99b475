// Stands in for Couchbase Lite 1.x's View: a map (and optional reduce) function whose index is
// brought up to date, from the documents changed since, whenever it is queried.
package com.couchbase.lite;

import com.couchbase.lite.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class View {
    private static final String TAG = "View";

    private final Database mDatabase;
    private final String mName;
    private Mapper mMapper;
    private Reducer mReducer;
    private String mVersion;
    /** Per document id: its emitted rows as {key, value}, keys and values in JSON form. */
    private final Map<String, List<Object[]>> mIndex = new HashMap<>();
    private long mIndexedSeq;

    View(Database database, String name) {
        mDatabase = database;
        mName = name;
    }

    public synchronized Mapper getMap() {
        return mMapper;
    }

    synchronized Reducer getReduce() {
        return mReducer;
    }

    public boolean setMap(Mapper mapper, String version) {
        return setMapReduce(mapper, null, version);
    }

    /** A new version drops the index, to be rebuilt by the next query; true when it did. */
    public synchronized boolean setMapReduce(Mapper mapper, Reducer reducer, String version) {
        mMapper = mapper;
        mReducer = reducer;
        boolean changed = version == null ? mVersion != null : !version.equals(mVersion);
        mVersion = version;
        if (changed) {
            resetIndex();
        }
        return changed;
    }

    public Query createQuery() {
        return new Query(mDatabase, this);
    }

    synchronized void resetIndex() {
        mIndex.clear();
        mIndexedSeq = 0;
    }

    /**
     * The index's rows {key, value, docId}, current with the database. Called holding the
     * database; locks are taken database first, then view.
     */
    synchronized List<Object[]> rows() throws CouchbaseLiteException {
        if (mMapper == null) {
            throw new CouchbaseLiteException("view " + mName + " has no map function", 404);
        }
        mIndexedSeq = mDatabase.indexChangedDocs(this, mIndexedSeq);
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<String, List<Object[]>> e : mIndex.entrySet()) {
            for (Object[] row : e.getValue()) {
                rows.add(new Object[] { row[0], row[1], e.getKey() });
            }
        }
        return rows;
    }

    /** Maps one document again; null properties (deleted) drop its rows. */
    synchronized void reindex(String docId, Map<String, Object> properties) {
        mIndex.remove(docId);
        if (properties == null) {
            return;
        }
        final List<Object[]> emitted = new ArrayList<>();
        try {
            mMapper.map(properties, new Emitter() {
                @Override
                public void emit(Object key, Object value) {
                    emitted.add(new Object[] { Json.normalize(key), Json.normalize(value) });
                }
            });
        } catch (RuntimeException e) {
            Log.w(TAG, "map function of " + mName + " failed on " + docId, e);
            return;
        }
        if (!emitted.isEmpty()) {
            mIndex.put(docId, emitted);
        }
    }
}
