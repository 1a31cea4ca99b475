/*
 * A content provider over a single SQLite table of chat messages. query, insert and delete accept
 * only the chats collection uri, and update accepts only a chats/<id> row uri. Every write that
 * changes rows notifies observers. Query cursors watch CONTENT_URI together with its descendants,
 * so the row uris notified by insert and update refresh open lists too.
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
 * Local chat history: one row per message sent or received. from_me is 1 for outgoing rows; read
 * is the delivery state of outgoing rows (0 queued, 1 sent) and the read state of incoming ones.
 * date is in milliseconds, pid the XMPP packet id.
 */
public class ChatProvider extends ContentProvider {
    /**
     * Must match the authority declared for this provider in the manifest; both the URI matcher
     * and CONTENT_URI are built from it.
     */
    public static final String AUTHORITY = BuildConfig.CHAT_PROVIDER_AUTHORITY;
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/chats");

    private static final String TABLE_NAME = "chats";

    /**
     * CHATS matches the whole table and CHAT_ID matches chats/<digits>, one row by _id.
     */
    private static final int CHATS = 1;
    private static final int CHAT_ID = 2;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "chats", CHATS);
        URI_MATCHER.addURI(AUTHORITY, "chats/#", CHAT_ID);
    }

    /**
     * Created in onCreate; the database file itself is opened only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private ChatDatabaseHelper mDbHelper;

    @Override
    public boolean onCreate() {
        mDbHelper = new ChatDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Only the collection uri can be queried; a row uri throws instead of selecting by id, so
        // callers select with _id themselves.
        if (URI_MATCHER.match(uri) != CHATS) {
            throw new IllegalArgumentException("can't query uri " + uri);
        }
        // With no sort order given, the conversation reads oldest message first.
        if (sortOrder == null) {
            // _id breaks ties between messages stamped with the same millisecond, keeping
            // insertion order.
            sortOrder = "date, _id";
        }
        Cursor cursor = mDbHelper.getReadableDatabase().query(TABLE_NAME, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Cursor notification covers descendants, so notifications for chats/<id> from insert and
        // update also reach this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case CHATS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".chats";
            case CHAT_ID:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".chats";
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (URI_MATCHER.match(uri) != CHATS) {
            throw new IllegalArgumentException("can't insert into uri " + uri);
        }
        // insert returns -1 when SQLite refuses the row, e.g. when from_me, jid or date is missing
        // (they are NOT NULL), and that is raised as SQLException.
        long rowId = mDbHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
        if (rowId < 0) {
            throw new SQLException("failed to insert into " + uri);
        }
        Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    /**
     * Only single rows are updated (the row uri's id); selection is ignored.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != CHAT_ID) {
            throw new IllegalArgumentException("can't update uri " + uri);
        }
        // parseId reads the trailing number of the row uri; an id with no matching row updates
        // nothing and returns 0.
        int count = mDbHelper.getWritableDatabase().update(TABLE_NAME, values, "_id = ?",
                new String[] {String.valueOf(ContentUris.parseId(uri))});
        // Observers are notified only when a row actually changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != CHATS) {
            throw new IllegalArgumentException("can't delete from uri " + uri);
        }
        // A null selection deletes every row in the table.
        int count = mDbHelper.getWritableDatabase().delete(TABLE_NAME, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private static class ChatDatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "hub_chats.db";
        /**
         * Raising this calls onUpgrade, which does nothing, so a schema change needs migration
         * code there as well.
         */
        private static final int DATABASE_VERSION = 1;

        public ChatDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps _id from ever being reused, so a row uri held after a delete
            // never points at a later message. read defaults to 0, so new outgoing rows start
            // queued and incoming ones unread.
            db.execSQL("CREATE TABLE " + TABLE_NAME + "(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "from_me INTEGER NOT NULL," +
                    "jid TEXT NOT NULL," +
                    "message TEXT," +
                    "read INTEGER NOT NULL DEFAULT 0," +
                    "date INTEGER NOT NULL," +
                    "pid TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // only one version so far
        }
    }
}
