/*
 * Creates and versions the SQLite table that records, for each pair of space and campaign, how
 * often and when a popup was shown, along with related session data. onCreate fills the column
 * names into a create statement. onUpgrade drops the table and rebuilds it, so any version change
 * clears all stored history.
 */
package com.igaworks.liveops.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;

public class PopupCampaignDBOpenHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "livepopup.db";
	public static final int DATABASE_VERSION = 4;
	
	public static final String DATABASE_TABLE_POPUP_CP_HISTORY = "PopupCpHistory";
	
	public static final String KEY = "_id";
	public static final String SPACE_ID = "space_key";
	public static final String CAMPAIGN_ID = "campaign_id";
	public static final String ALL_TIME_NOTICE_COUNT = "notice_count";
	public static final String LAST_TIME_SHOWN = "last_time_shown";
	public static final String TODAY_NOTICE_HISTORY = "today_notice_history";
	public static final String SHOW_TODAY_OPTION = "show_today_only";
	public static final String DO_CONVERSION_TRUE = "isDoConversionTrue";
	public static final String IS_FIRST_TIME_IMPRESSION_TRUE = "is_first_time_impresssion";

	public static final String NOTICE_SESSION_COUNT = "noticeSessionCount";
	public static final String PREV_SESSION_INDEX = "previous_sessionIndex";
	public static final String PREV_START_SESSION_TIME = "previous_start_session_time";
	
	/**
	 * Fixed pattern on a 24-hour clock, for example 2000-01-31 09:05:00, using the device's
	 * default locale and time zone.
	 */
	public static final SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Fourteen %s slots: the twelve column names in column order, then the two columns of the
	 * unique key. ON CONFLICT REPLACE means that inserting a row whose space_key and campaign_id
	 * already exist deletes the old row and stores the new one, so each pair has at most one row.
	 */
	private static String DATABASE_CREATE_POPUP_HISTORY = "create table " + DATABASE_TABLE_POPUP_CP_HISTORY + " (" + 
															"%s integer primary key autoincrement, " +
															"%s text not null, " +
															"%s text not null, " +
															"%s integer not null, " +
															"%s text not null, " +
															"%s text not null," +
															"%s integer not null, " +
															"%s integer not null, " +
															"%s integer not null, " +
															"%s integer not null, " +
															"%s integer not null, " +
															"%s integer not null," +
															"UNIQUE(%s, %s) ON CONFLICT REPLACE)";
	
	public PopupCampaignDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase _db) {
		// The argument order must match the slot order and the declared types: _id integer,
		// space_key and campaign_id text, notice_count integer, last_time_shown and
		// today_notice_history text, and the remaining six integer.
		String createCommand = String.format(DATABASE_CREATE_POPUP_HISTORY, 
										KEY,
										SPACE_ID,
										CAMPAIGN_ID,
										ALL_TIME_NOTICE_COUNT,
										LAST_TIME_SHOWN,
										TODAY_NOTICE_HISTORY,
										SHOW_TODAY_OPTION,
										DO_CONVERSION_TRUE,
										IS_FIRST_TIME_IMPRESSION_TRUE,
										NOTICE_SESSION_COUNT,
										PREV_SESSION_INDEX,
										PREV_START_SESSION_TIME,
										
										SPACE_ID,
										CAMPAIGN_ID
				);
		
		_db.execSQL(createCommand);
	}

	@Override
	public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
		_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_POPUP_CP_HISTORY);
		
		onCreate(_db);
	}
}
