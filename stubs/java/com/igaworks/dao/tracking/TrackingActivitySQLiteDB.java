/*
 * Stand-in for the common library's tracking store: records each popup impression in a local
 * table, where the ad-tracking service (not here) would pick it up.
 */
package com.igaworks.dao.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TrackingActivitySQLiteDB extends SQLiteOpenHelper {

	private static TrackingActivitySQLiteDB instance;

	private TrackingActivitySQLiteDB(Context context) {
		super(context.getApplicationContext(), "igaw_tracking.db", null, 1);
	}

	public static synchronized TrackingActivitySQLiteDB getInstance(Context context) {
		if (instance == null)
			instance = new TrackingActivitySQLiteDB(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE impression (_id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_key INTEGER, resource_key INTEGER, space_key TEXT, created_at TEXT, conversion_key TEXT, is_first_time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized void setImpressionData(Context context, int campaignKey, int resourceKey, String spaceKey, String createdAt, String conversionKey, boolean isFirstTime) {
		ContentValues values = new ContentValues();
		values.put("campaign_key", campaignKey);
		values.put("resource_key", resourceKey);
		values.put("space_key", spaceKey);
		values.put("created_at", createdAt);
		values.put("conversion_key", conversionKey);
		values.put("is_first_time", isFirstTime ? 1 : 0);
		getWritableDatabase().insert("impression", null, values);
	}
}
