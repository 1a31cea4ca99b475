/*
 * Stores pending file uploads in one SQLite table and exposes it through content URIs for the
 * whole table or for a single row by id. The URI matcher picks the path for every operation. Query
 * and delete fold a row id into the selection, insert checks the required columns and stamps a
 * time, and update is refused. Query cursors watch the URI they were asked for, and inserts and
 * deletes send change notifications so observers refresh.
 */
package com.belvomex.hubapp.app.providers;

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
import android.text.TextUtils;

import com.belvomex.hubapp.app.providers.FileUploadContract.Files;

import java.util.Arrays;
import java.util.List;

/**
 * Minimal provider used to store pending file uploads.
 * Requires values for the type, documentId and fileUri columns on insert.
 */
public class FileUploadProvider extends ContentProvider {
    /**
     * Same string as the contract's authority, so that paths under Files.CONTENT_URI resolve to
     * FILES or FILE_ID here.
     */
    public static final String AUTHORITY = "com.belvomex.hubapp.providers.FileUploadProvider";

    /**
     * Insert checks only that each key is present. A key set to null still passes, and then the
     * NOT NULL constraint on type or fileUri makes the insert fail with an SQLException;
     * documentId may stay null.
     */
    private static final List<String> REQUIRED_COLUMNS = Arrays.asList(
            Files.TYPE,
            Files.DOCUMENT_ID,
            Files.LOCAL_URI
    );

    private static final int FILES = 1;
    private static final int FILE_ID = 2;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private static final String TABLE_NAME = "files";

    static {
        URI_MATCHER.addURI(AUTHORITY, "files", FILES);
        // The # wildcard matches digits only, so files/5 maps to FILE_ID while files/abc matches
        // nothing and is rejected.
        URI_MATCHER.addURI(AUTHORITY, "files/#", FILE_ID);
    }

    private FileUploadDatabaseHelper mDbHelper;

    @Override
    public boolean onCreate() {
        // The helper opens the database lazily, so no disk work happens until the first read or
        // write.
        mDbHelper = new FileUploadDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With no sort order given, rows come back by insert timestamp in ascending order, so the
        // oldest pending upload is first.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = Files.TIMESTAMP;
        }
        switch (URI_MATCHER.match(uri)) {
            case FILES:
                // return all
                break;
            case FILE_ID:
                String fileId = uri.getPathSegments().get(1);
                String fileIdSelection = Files._ID + "=" + fileId;
                if (!TextUtils.isEmpty(selection)) {
                    // The parentheses stop an OR in the caller's selection from escaping the id
                    // filter.
                    selection = fileIdSelection + " AND (" + selection + ")";
                } else {
                    selection = fileIdSelection;
                }
                break;
            default:
                throw new IllegalArgumentException("can't query uri " + uri);
        }
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
        if (cursor != null) {
            // The cursor watches the URI it was queried with, so a later notifyChange on that URI
            // tells its observers to reload.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (URI_MATCHER.match(uri)) {
            case FILES:
                type = Files.CONTENT_TYPE;
                break;
            case FILE_ID:
                type = Files.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URL");
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (URI_MATCHER.match(uri) != FILES) {
            throw new IllegalArgumentException("invalid uri " + uri);
        }
        // require a value to be set for all columns
        for (String column : REQUIRED_COLUMNS) {
            if (!values.containsKey(column)) {
                throw new IllegalArgumentException("must include value for column " + column);
            }
        }
        // Set after validation, so it overwrites any timestamp the caller supplied; it fills the
        // NOT NULL timestamp column and drives the default sort.
        values.put(Files.TIMESTAMP, System.currentTimeMillis());
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long rowId = db.insert(TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure rather than throwing, so that result is
        // turned into an exception here.
        if (rowId < 0) {
            throw new SQLException("failed to insert into " + uri);
        }
        // The returned URI is always built from the contract's CONTENT_URI, giving files/<rowId>.
        Uri newUri = ContentUris.withAppendedId(Files.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(newUri, null);
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
            case FILES:
                // A null selection deletes every row, and the count of removed rows is returned.
                count = db.delete(TABLE_NAME, selection, selectionArgs);
                break;
            case FILE_ID:
                String fileId = uri.getPathSegments().get(1);
                String fileIdSelection = Files._ID + "=" + fileId;
                if (!TextUtils.isEmpty(selection)) {
                    selection = fileIdSelection + " AND (" + selection + ')';
                } else {
                    selection = fileIdSelection;
                }
                count = db.delete(TABLE_NAME, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("can't delete from uri " + uri);
        }
        // The notification goes out on the URI passed in, even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Rows are only inserted and deleted, so any update call throws.
        throw new IllegalStateException("update is not supported");
    }

    private static class FileUploadDatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "hub_file_upload.db";
        private static final int DATABASE_VERSION = 1;

        public FileUploadDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps SQLite from reusing ids after deletes, so a files/<id> URI never
            // comes to point at a later row.
            db.execSQL("CREATE TABLE " + TABLE_NAME + "(" +
                    Files._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    Files.TYPE + " INTEGER NOT NULL," +
                    Files.DOCUMENT_ID + " TEXT," +
                    Files.LOCAL_URI + " TEXT NOT NULL, " +
                    Files.TIMESTAMP + " INTEGER NOT NULL" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        }
    }
}
