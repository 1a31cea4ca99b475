/*
 * Wraps Couchbase Lite setup: a shared options object for opening databases, and a helper that
 * returns a named view and registers its map and optional reduce blocks only when the view has no
 * map yet.
 */
package com.belvomex.hubapp.util;

import android.util.Log;

import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseOptions;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Reducer;
import com.couchbase.lite.View;

public class DbUtils {
    private static final String TAG = DbUtils.class.getSimpleName();

    /**
     * Opening options: create the database if it is absent, open it writable, use no encryption
     * key and SQLite storage.
     */
    public static final DatabaseOptions DEFAULT_GET_DB_OPTIONS = new DatabaseOptions();
    static {
        DEFAULT_GET_DB_OPTIONS.setCreate(true);
        DEFAULT_GET_DB_OPTIONS.setReadOnly(false);
        DEFAULT_GET_DB_OPTIONS.setEncryptionKey(null);
        DEFAULT_GET_DB_OPTIONS.setStorageType("SQLite");
    }

    private DbUtils() {
        super();
    }

    // Offer a single way to construct views, immediately providing a version number
    public static synchronized View getView(Database db, String viewName, Mapper mapBlock, String version) {
        return getView(db, viewName, mapBlock, null, version);
    }

    /**
     * Synchronized on the class so two callers can't both find the map unset and both register it;
     * if the view already has a map, the given blocks and version are ignored and the existing
     * view is returned unchanged.
     */
    public static synchronized View getView(Database db, String viewName, Mapper mapBlock, Reducer reduceBlock, String version) {
        View view = db.getView(viewName);
        if (view.getMap() == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "creating view " + viewName + " in db " + db.getName());
            view.setMapReduce(mapBlock, reduceBlock, version);
        }
        return view;
    }
}
