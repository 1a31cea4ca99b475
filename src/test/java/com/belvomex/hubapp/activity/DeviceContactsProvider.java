/*
 * A contacts provider for tests, registered under the platform contacts authority. Its rows live
 * in a single table of an in-memory SQLite database, and tests add contacts with addEmail. Every
 * query reads that one table with the caller's projection, selection and sort order, whatever the
 * URI. Writes through a content resolver are refused.
 */
package com.belvomex.hubapp.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;

import org.robolectric.Robolectric;

/**
 * The device's contacts provider (authority com.android.contacts), which Robolectric lacks: its
 * Data rows (display name, mimetype, data1) in a SQLite database in memory, queried with the
 * caller's projection, selection and order.
 */
public class DeviceContactsProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    public static DeviceContactsProvider install() {
        // Creates the provider and registers it under ContactsContract.AUTHORITY, so resolvers in
        // the app under test reach this instance; the returned object is the one to add rows to.
        return Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path makes an in-memory database, gone with the provider, so each install starts
        // empty.
        mDb = SQLiteDatabase.create(null);
        // The columns other than the id have no declared type, which SQLite accepts; data1 is the
        // column Email.ADDRESS names.
        mDb.execSQL("CREATE TABLE data (" + Data._ID + " INTEGER PRIMARY KEY, " + Data.DISPLAY_NAME
                + ", " + Data.MIMETYPE + ", data1)");
        return true;
    }

    /** A contact with an email address. */
    public void addEmail(String name, String email) {
        ContentValues values = new ContentValues();
        values.put(Data.DISPLAY_NAME, name);
        // The email mimetype lets callers that filter Data rows by Email.CONTENT_ITEM_TYPE find
        // the row.
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        values.put(Email.ADDRESS, email);
        mDb.insert("data", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The URI is not matched: any path under the authority reads the same table, and a
        // projection of null returns all four columns.
        Cursor cursor = mDb.query("data", projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the URI queried, so it is notified when that URI is marked changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows come only from addEmail; inserts, updates and deletes through a resolver throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
