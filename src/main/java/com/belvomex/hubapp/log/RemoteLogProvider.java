package com.belvomex.hubapp.log;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The provider of the log authority (R.string.log_provider_authority): the sync framework runs
 * RemoteLogSyncAdapter only for an authority that has one. RemoteLogger and the adapter work on
 * RemoteLogDbHelper directly; here the queued lines can only be read, oldest first.
 */
public class RemoteLogProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return RemoteLogDbHelper.getInstance(getContext()).getReadableDatabase().query(
				RemoteLogDbHelper.TABLE_NAME, projection, selection, selectionArgs, null, null,
				sortOrder != null ? sortOrder : RemoteLogDbHelper.KEY_TIMESTAMP);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.com.belvomex.hubapp.log";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("log lines are queued by RemoteLogger");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("log lines are removed by RemoteLogSyncAdapter");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("log lines are not changed");
	}
}
