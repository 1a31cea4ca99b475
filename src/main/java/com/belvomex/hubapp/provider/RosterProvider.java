/*
 * A content provider over a single SQLite table of roster contacts, reached through one collection
 * uri. Every operation first goes through checkUri; updates and deletes pick rows only by their
 * selection. Inserts replace any existing row with the same jid, so inserting acts as an upsert,
 * and every change that touches rows notifies CONTENT_URI observers.
 */
package com.belvomex.hubapp.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.belvomex.hubapp.BuildConfig;

/**
 * Local copy of the XMPP roster: one row per contact jid.
 */
public class RosterProvider extends ContentProvider {
    public static final String AUTHORITY = BuildConfig.ROSTER_PROVIDER_AUTHORITY;
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/roster");

    private static final String TABLE_NAME = "roster";

    /**
     * The only uri form; there is no row uri, so roster/5 is rejected like any other unknown uri.
     */
    private static final int ROSTER = 1;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "roster", ROSTER);
    }

    private RosterDatabaseHelper mDbHelper;

    @Override
    public boolean onCreate() {
        mDbHelper = new RosterDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        checkUri(uri);
        // With no default sort order, rows come back in whatever order SQLite returns unless the
        // caller passes one.
        Cursor cursor = mDbHelper.getReadableDatabase().query(TABLE_NAME, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Watches CONTENT_URI and its descendants, so the row uris notified by insert also refresh
        // open cursors.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        checkUri(uri);
        // Always the directory type, since only the collection uri passes checkUri.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".roster";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        // XmppChatManager upserts from its handler thread and from the roster listener's, so an
        // insert may race another for the same jid: the later one replaces the row.
        long rowId = mDbHelper.getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        // On a jid conflict SQLite deletes the old row and inserts a new one, so a replaced
        // contact gets a new, higher _id, and the returned uri carries that id.
        if (rowId < 0) {
            throw new SQLException("failed to insert into " + uri);
        }
        Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        // A null selection updates every contact.
        int count = mDbHelper.getWritableDatabase().update(TABLE_NAME, values, selection,
                selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        int count = mDbHelper.getWritableDatabase().delete(TABLE_NAME, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Shared by every operation; any uri but the collection one throws IllegalArgumentException.
     */
    private static void checkUri(Uri uri) {
        if (URI_MATCHER.match(uri) != ROSTER) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    private static class RosterDatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "hub_roster.db";
        /**
         * Raising this calls onUpgrade, which does nothing, so a schema change needs migration
         * code there as well.
         */
        private static final int DATABASE_VERSION = 1;

        public RosterDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE constraint on jid is what turns CONFLICT_REPLACE in insert into one row
            // per contact.
            db.execSQL("CREATE TABLE " + TABLE_NAME + "(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "jid TEXT NOT NULL UNIQUE)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // only one version so far
        }
    }
}
