/*
 * Runs a Couchbase Lite view query as a Callable. call() first checks that the database is open,
 * then sets up the view with its mapper, optional reducer and version through DbUtils, and then
 * hands off to the subclass's query(). Subclasses build their queries with getQuery(), which looks
 * up the view that setupView has just set up.
 */
package com.belvomex.hubapp.group;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.Reducer;
import com.belvomex.hubapp.util.DbUtils;

import java.util.concurrent.Callable;

public abstract class ViewQuery<V> implements Callable<V> {

    private static final String TAG = ViewQuery.class.getSimpleName();

    private final Database mDb;
    private final String mViewName;
    private final Mapper mMapper;
    private final Reducer mReducer;
    /**
     * The version string is passed to DbUtils.getView together with the map and reduce functions.
     */
    private final String mVersion;

    /**
     * This is for map-only views: the reducer is passed as null.
     */
    public ViewQuery(Database db, String viewName, Mapper mapper, String version) {
        this(db, viewName, mapper, null, version);
    }

    public ViewQuery(Database db, String viewName, Mapper mapper, Reducer reducer, String version) {
        mDb = db;
        mViewName = viewName;
        mMapper = mapper;
        mReducer = reducer;
        mVersion = version;
    }

    protected Database getDb() {
        return mDb;
    }

    protected String getViewName() {
        return mViewName;
    }

    /**
     * getExistingView expects the view to exist already, so this should only be called from
     * query() when reached through call(), after setupView.
     */
    protected Query getQuery() {
        return getDb().getExistingView(getViewName()).createQuery();
    }

    @Override
    public V call() throws Exception {
        // A closed database fails with status 500 before any view is touched.
        if (!mDb.isOpen()) {
            throw new CouchbaseLiteException("db " + mDb.getName() + " is not open", 500);
        }
        // The view must be set up before query() runs, because getQuery only looks up a view that
        // already exists.
        setupView();
        return query();
    }

    private void setupView() {
        DbUtils.getView(mDb, mViewName, mMapper, mReducer, mVersion);
    }

    protected abstract V query() throws Exception;
}
