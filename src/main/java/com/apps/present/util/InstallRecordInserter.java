/*
 * Runs one insert on its own thread. It opens a writable database from the shared AdDatabase
 * helper and closes both the database and the helper on success; on failure it closes the helper.
 */
package com.apps.present.util;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * This background thread records (adId, packageName) in the install table, so loadAds and
 * isInstalled leave that package out from then on.
 */
class InstallRecordInserter extends Thread {
	final AdDatabase database;
	private final String packageName;
	private final String adId;

	InstallRecordInserter(AdDatabase database, String adId, String packageName) {
		this.database = database;
		this.adId = adId;
		this.packageName = packageName;
	}

	@Override
	public void run() {
		try {
			SQLiteDatabase localSQLiteDatabase = this.database.getWritableDatabase();
			ContentValues localContentValues = new ContentValues();
			localContentValues.put("id", adId);
			localContentValues.put("package", packageName);
			// insertOrThrow turns a failed insert, such as a constraint violation, into an
			// exception, which the catch prints while still closing the helper.
			localSQLiteDatabase.insertOrThrow("install", null, localContentValues);
			localSQLiteDatabase.close();
			this.database.close();
		} catch (SQLiteException localSQLiteException) {
			localSQLiteException.printStackTrace();
			this.database.close();
		}
	}
}
