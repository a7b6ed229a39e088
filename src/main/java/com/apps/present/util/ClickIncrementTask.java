/*
 * Reads the counter in one stats row and writes that value plus one back through
 * AdDatabase.updateStats. The cursor, the database and the helper are closed after the lookup. On
 * an SQLiteException the exception is printed and only the helper is closed.
 */
package com.apps.present.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.HashMap;

/**
 * This background thread adds one to the click count, or to the count in column, for (adId, type).
 * Nothing changes when no such row exists.
 */
class ClickIncrementTask extends Thread {
	final AdDatabase database;
	private final String type;
	private final String adId;
	/**
	 * run reads this field, so it must be set before start() to count a column other than "click".
	 */
	String column = "click";

	ClickIncrementTask(AdDatabase database, String adId, String type) {
		this.database = database;
		this.adId = adId;
		this.type = type;
	}

	@Override
	public void run() {
		try {
			SQLiteDatabase localSQLiteDatabase = this.database.getReadableDatabase();
			Cursor cursor = localSQLiteDatabase.query("stats", new String[] { "id", column }, "id=? and type=?",
					new String[] { adId, type }, null, null, null);
			// Only the first matching row is used, so a stored 3 is written back as 4.
			if (cursor.moveToNext()) {
				int i = cursor.getInt(cursor.getColumnIndex(column));
				HashMap<String,Integer> localHashMap = new HashMap<String,Integer>();
				localHashMap.put(column, Integer.valueOf(i + 1));
				this.database.updateStats(this.adId, this.type, localHashMap);
			}
			cursor.close();
			localSQLiteDatabase.close();
			this.database.close();
			
		} catch (SQLiteException localSQLiteException) {
			localSQLiteException.printStackTrace();
			this.database.close();
		}
	}
}
