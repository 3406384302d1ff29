/*
 * Shares one database of the popup history among its users: the first helper given wins,
 * getDatabase opens the database for the first user and closeDatabase closes it when the last
 * one is done.
 */
package com.igaworks.liveops.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PopupHistoryDBManager {

	private static PopupHistoryDBManager instance;
	private final SQLiteOpenHelper helper;
	private SQLiteDatabase database;
	private int openCounter = 0;

	private PopupHistoryDBManager(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		if (instance == null)
			instance = new PopupHistoryDBManager(helper);
	}

	public static synchronized PopupHistoryDBManager getInstance() {
		if (instance == null)
			throw new IllegalStateException("PopupHistoryDBManager is not initialized, call initializeInstance first.");
		return instance;
	}

	public synchronized SQLiteDatabase getDatabase() {
		openCounter++;
		if (database == null || !database.isOpen())
			database = helper.getWritableDatabase();
		return database;
	}

	public synchronized void closeDatabase() {
		if (openCounter > 0)
			openCounter--;
		if (openCounter == 0 && database != null)
			database.close();
	}
}
