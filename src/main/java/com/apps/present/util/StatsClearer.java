/*
 * Deletes all stats rows on its own thread through the shared AdDatabase helper, closing the
 * database and helper on success and the helper on failure.
 */
package com.apps.present.util;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * This background thread deletes every row of stats, once they were uploaded.
 */
class StatsClearer extends Thread {
	final AdDatabase database;

	StatsClearer(AdDatabase database) {
		this.database = database;
	}

	@Override
	public void run() {
		try {
			SQLiteDatabase localSQLiteDatabase = this.database.getWritableDatabase();
			// A null where clause deletes every row.
			localSQLiteDatabase.delete("stats", null, null);
			localSQLiteDatabase.close();
			this.database.close();
		} catch (SQLiteException localSQLiteException) {
			localSQLiteException.printStackTrace();
			this.database.close();
		}
	}
}
