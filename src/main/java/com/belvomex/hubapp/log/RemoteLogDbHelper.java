package com.belvomex.hubapp.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds log lines queued for upload in the "remote-log" database. getInstance keeps one shared
 * instance per process.
 */
public class RemoteLogDbHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME = "log";
	public static final String KEY_ID = "_id";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_MESSAGE = "message";
	private static final String TABLE_CREATE =
		"CREATE TABLE " + TABLE_NAME
		+ " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
		+ ", " + KEY_TIMESTAMP + " INTEGER NOT NULL"
		+ ", " + KEY_MESSAGE + " STRING NOT NULL"
		+ ");";
	/**
	 * The index serves the timestamp-ordered read and the "timestamp <= ?" delete in
	 * RemoteLogSyncAdapter.
	 */
	private static final String TABLE_TIMESTAMP_INDEX =
		"CREATE INDEX IF NOT EXISTS " + KEY_TIMESTAMP + "_idx"
		+ " ON " + TABLE_NAME + " (" + KEY_TIMESTAMP + ");";

	private static RemoteLogDbHelper instance;
	
	/**
	 * Holds only the application context, so the singleton never keeps an Activity alive.
	 */
	public static synchronized RemoteLogDbHelper getInstance(Context context) {
		if(instance == null)
			instance = new RemoteLogDbHelper(context.getApplicationContext());
		return instance;
	}
	
	private RemoteLogDbHelper(Context context) {
		super(context, "remote-log", null, DATABASE_VERSION);
		
	}
	
	/**
	 * The one database is shared by the logger's thread and the sync adapter, and each closes it
	 * after use: every caller gets a reference of its own, so its close() releases only that and
	 * leaves the database open for the other thread.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = super.getReadableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
		db.execSQL(TABLE_TIMESTAMP_INDEX);
	}

	/**
	 * With only version 1 there is nothing to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
