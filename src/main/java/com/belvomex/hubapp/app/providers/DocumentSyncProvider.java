package com.belvomex.hubapp.app.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The authority DocumentSyncAdapter is registered under. The documents themselves live in the
 * Couchbase Lite group databases, so this provider holds no rows: it exists because the sync
 * framework runs an adapter only for an authority that has a provider.
 */
public class DocumentSyncProvider extends ContentProvider {
    public static final String AUTHORITY = "com.belvomex.hubapp.providers.DocumentSyncProvider";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
