package com.belvomex.hubapp.app.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The provider of the authorities that DocumentSyncAdapter and RemoteLogSyncAdapter are registered
 * under (the document one and R.string.log_provider_authority). It holds no rows: the documents
 * live in the Couchbase Lite group databases, the queued log lines in RemoteLogDbHelper's database.
 * It exists because the sync framework runs an adapter only for an authority that has a provider.
 */
public class SyncOnlyProvider extends ContentProvider {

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
