// Stands in for Couchbase Lite 1.x's Manager: opens the databases kept under the context's
// files dir (one JSON file per database in "cblite/").
package com.couchbase.lite;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class Manager {
    private static final String EXT = ".cblite.json";

    private final File mDir;
    private final Map<String, Database> mDatabases = new HashMap<>();

    public Manager(Context context, ManagerOptions options) throws IOException {
        mDir = new File(context.getFilesDir(), "cblite");
        if (!mDir.isDirectory() && !mDir.mkdirs()) {
            throw new IOException("couldn't create " + mDir);
        }
    }

    public synchronized Database openDatabase(String name, DatabaseOptions options) throws CouchbaseLiteException {
        Database db = mDatabases.get(name);
        if (db == null) {
            if (name == null || !name.matches("[a-z][a-z0-9_$()+/-]*")) {
                throw new CouchbaseLiteException("bad database name " + name, 400);
            }
            // Each database is kept as one JSON file named after it, with "/" turned into ":".
            // Couchbase Lite instead keeps SQLite or ForestDB storage.
            File file = new File(mDir, name.replace('/', ':') + EXT);
            db = new Database(this, name, file);
            if (file.exists()) {
                try {
                    db.load();
                } catch (IOException | RuntimeException e) {
                    throw new CouchbaseLiteException("couldn't read database " + name, e, 500);
                }
            } else if (options != null && options.isCreate() && !options.isReadOnly()) {
                db.save();
            } else {
                throw new CouchbaseLiteException("no database " + name, 404);
            }
            mDatabases.put(name, db);
        }
        return db;
    }

    /** Null when there is no such database. */
    public synchronized Database getExistingDatabase(String name) throws CouchbaseLiteException {
        if (!mDatabases.containsKey(name) && !getAllDatabaseNames().contains(name)) {
            return null;
        }
        return openDatabase(name, null);
    }

    public synchronized List<String> getAllDatabaseNames() {
        TreeSet<String> names = new TreeSet<>(mDatabases.keySet());
        String[] files = mDir.list();
        if (files != null) {
            for (String file : files) {
                if (file.endsWith(EXT)) {
                    names.add(file.substring(0, file.length() - EXT.length()).replace(':', '/'));
                }
            }
        }
        return new ArrayList<>(names);
    }

    public synchronized Collection<Database> allOpenDatabases() {
        return new ArrayList<>(mDatabases.values());
    }

    synchronized void forgetDatabase(Database db) {
        if (mDatabases.get(db.getName()) == db) {
            mDatabases.remove(db.getName());
        }
    }
}
