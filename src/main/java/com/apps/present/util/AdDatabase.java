/*
 * Keeps a local SQLite store of ads, per-ad display counters, download records and
 * installed-package records, and answers the queries that ad selection needs. Ads come in through
 * saveAds as JSON and go out through loadAds as an AdList. Both steps leave out packages that are
 * already installed, using the installed-package list at save time and the install table at load
 * time. The stats table counts shows and clicks per id and type: insertStat creates a row on the
 * first show and bumps it after that. Nearly every method opens a database handle and closes both
 * it and the helper before returning, so no connection stays open between calls.
 */
package com.apps.present.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.apps.present.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call opens a fresh connection, so instances can be created freely; AdList.selectAds makes
 * one through create.
 */
public class AdDatabase extends SQLiteOpenHelper {
	/**
	 * The schema version is fixed at 1, so onUpgrade never runs for databases this constructor
	 * opens.
	 */
	public AdDatabase(Context context, String name) {
		super(context, name, null, 1);
	}

	/**
	 * Every instance made here shares the same "reqinfo.db" file, so data written through one
	 * instance is visible to all the others.
	 */
	public static AdDatabase create(Context context) {
		return new AdDatabase(context, "reqinfo.db");
	}

	/**
	 * Writes to the stats row with this id and type. The map keys must be column names with no
	 * surrounding spaces, because the value is looked up by the trimmed key.
	 */
	void updateStats(String id, String type, HashMap<String, Integer> columns) {
		try {
			SQLiteDatabase localSQLiteDatabase = getReadableDatabase();
			ContentValues localContentValues = new ContentValues();
			Iterator<String> localIterator = columns.keySet().iterator();
			// The loop only collects values; a single update for the matching id and type runs
			// once the keys run out, and it changes nothing if no row matches.
			while (true) {
				if (!localIterator.hasNext()) {
					localSQLiteDatabase.update("stats", localContentValues, "id=? and type=?", new String[] { id, type });
					localSQLiteDatabase.close();
					close();
					return;
				}
				String column = localIterator.next().trim();
				localContentValues.put(column, columns.get(column));
			}
		} catch (SQLiteException localSQLiteException) {
			localSQLiteException.printStackTrace();
			close();
		}
	}

	/**
	 * Reads the current show count for the id and type, adds one and writes it back through
	 * updateStats. For example, a stored show of 3 becomes 4. When no row matches, nothing is
	 * written.
	 */
	private void incrementShow(String id, String type) {
		try {
			SQLiteDatabase localSQLiteDatabase = getReadableDatabase();
			Cursor localCursor = localSQLiteDatabase.query("stats", new String[] { "id", "show" }, "id=? and type=?",
					new String[] { id, type }, null, null, null);
			if (localCursor.moveToNext()) {
				int i = localCursor.getInt(localCursor.getColumnIndex("show"));
				HashMap<String, Integer> localHashMap = new HashMap<String, Integer>();
				localHashMap.put("show", Integer.valueOf(i + 1));
				updateStats(id, type, localHashMap);
				localCursor.close();
			}
			localSQLiteDatabase.close();
			close();
		} catch (SQLiteException localSQLiteException) {
			localSQLiteException.printStackTrace();
			close();
		}
	}

	/**
	 * Records one display of an ad. An existing row for the id and type is incremented and the
	 * method returns -1. Otherwise a row is created with show=1, down=0 and click=0, and its row
	 * id is returned, or -1 if the insert fails with an SQLiteException. So the first call for an
	 * ad returns a row id and every later call returns -1.
	 */
	public long insertStat(AdItem item, String type) {
		long rowId = -1L;
		if (hasStat(item.id, type))
			incrementShow(item.id, type);
		else {
			ContentValues localContentValues = new ContentValues();
			localContentValues.put("id", item.id);
			localContentValues.put("down", Integer.valueOf(0));
			localContentValues.put("show", Integer.valueOf(1));
			localContentValues.put("click", Integer.valueOf(0));
			localContentValues.put("type", type);
			localContentValues.put("package", item.packageName);
			try {
				SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
				rowId = localSQLiteDatabase.insertOrThrow("stats", null, localContentValues);
				localSQLiteDatabase.close();
			} catch (SQLiteException localSQLiteException) {
				localSQLiteException.printStackTrace();
				close();
			}
		}
		return rowId;
	}

	/**
	 * Returns -1 when a download row with this id already exists, and the new row id otherwise. If
	 * the insert fails with an SQLiteException the result stays 0. Download ids are primary keys,
	 * so the hasDownload check keeps a repeat call from failing.
	 */
	public long insertDownload(String id, String name, String type, String packageName) {
		long rowId = 0L;
		if (hasDownload(id))
			rowId = -1L;
		else {

			ContentValues localContentValues = new ContentValues();
			localContentValues.put("id", id);
			localContentValues.put("name", name);
			localContentValues.put("type", type);
			localContentValues.put("package", packageName);
			try {
				SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
				rowId = localSQLiteDatabase.insertOrThrow("download", null, localContentValues);
				localSQLiteDatabase.close();
				close();
			} catch (SQLiteException localSQLiteException) {
				close();
				localSQLiteException.printStackTrace();
			}
		}
		return rowId;
	}

	/**
	 * Empties the ads table only; stats, download and install rows are kept.
	 */
	public void clearAds() {
		try {
			SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
			localSQLiteDatabase.delete("ads", null, null);
			localSQLiteDatabase.close();
			close();
		} catch (SQLiteException localSQLiteException) {
			localSQLiteException.printStackTrace();
			close();
		}
	}

	/**
	 * True only when a stats row with this exact id and type has a non-null id. A missing row or
	 * an SQLiteException gives false.
	 */
	public boolean hasStat(String id, String type) {
		boolean flag = true;
		try {
			SQLiteDatabase localSQLiteDatabase = getReadableDatabase();
			Cursor localCursor = localSQLiteDatabase.rawQuery("SELECT id FROM stats WHERE id=? and type = ?",
					new String[] { id, type });
			if (localCursor.moveToNext()) {
				String statId = localCursor.getString(localCursor.getColumnIndex("id"));
				localCursor.close();
				localSQLiteDatabase.close();
				if (statId == null)
					flag = false;
			} else {
				localCursor.close();
				localSQLiteDatabase.close();
				close();
				flag = false;
			}
		} catch (SQLiteException localSQLiteException) {
			localSQLiteException.printStackTrace();
			close();
			flag = false;
		}
		return flag;
	}

	/**
	 * Returns {show, click} from the first stats row with this id, whatever its type. With no row,
	 * or on an SQLiteException, both entries stay 0. AdList.selectAds uses entry 0 to prefer ads
	 * shown fewer than four times.
	 */
	public int[] getStats(String id) {
		int[] arrayOfInt = new int[2];

		try {
			SQLiteDatabase localSQLiteDatabase = getReadableDatabase();
			Cursor localCursor = localSQLiteDatabase.query("stats", new String[] { "id", "show", "click" }, "id=?",
					new String[] { id }, null, null, null);
			if (localCursor.moveToNext()) {
				int i = localCursor.getColumnIndex("show");
				if (i > -1)
					arrayOfInt[0] = Integer.parseInt(localCursor.getString(i));
				int j = localCursor.getColumnIndex("click");
				if (j > -1)
					arrayOfInt[1] = Integer.parseInt(localCursor.getString(j));
			}
			localCursor.close();
			localSQLiteDatabase.close();
			close();
		} catch (SQLiteException localSQLiteException) {
			localSQLiteException.printStackTrace();
			close();
		}

		return arrayOfInt;
	}

	public AdList loadAds() {
		int i = 0;
		AdList localAdList = new AdList();
		try {
			SQLiteDatabase localSQLiteDatabase = getReadableDatabase();
			Cursor localCursor = localSQLiteDatabase.query("ads", null, null, null, null, null, null);
			// The array is sized by the total row count and filled with blank items. Skipped rows
			// leave those blanks at the end: with 5 rows of which 2 are installed, slots 0 to 2
			// hold real ads and slots 3 and 4 keep the blanks.
			localAdList.initAds(localCursor.getCount());

			while (true) {
				if (!localCursor.moveToNext()) {
					localCursor.close();
					localSQLiteDatabase.close();
					close();
					break;
				}
				AdItem localAdItem = new AdItem(localAdList);
				localAdItem.id = localCursor.getString(localCursor.getColumnIndex("id"));
				localAdItem.name = localCursor.getString(localCursor.getColumnIndex("name"));
				localAdItem.icon = localCursor.getString(localCursor.getColumnIndex("icon"));
				localAdItem.intro = localCursor.getString(localCursor.getColumnIndex("intro"));
				localAdItem.packageName = localCursor.getString(localCursor.getColumnIndex("package"));
				localAdItem.appUrl = localCursor.getString(localCursor.getColumnIndex("appurl"));
				localAdItem.bigPic = localCursor.getString(localCursor.getColumnIndex("bigpic"));
				localAdItem.isLock = localCursor.getString(localCursor.getColumnIndex("islock"));

				// skip ads whose package is already recorded as installed
				if (!this.isInstalled(localAdItem.packageName)) {
					// The index advances only for kept ads, so the kept ads stay packed at the
					// front in cursor order.
					localAdList.ads[i] = localAdItem;
					i++;
				}
			}
		} catch (SQLiteException localSQLiteException) {
			localSQLiteException.printStackTrace();
			close();
		}
		return localAdList;
	}

	public void incrementClickAsync(String id, String type) {
		new ClickIncrementTask(this, id, type).start();
	}

	/**
	 * True when any install row's package matches through LIKE. The match is case-insensitive for
	 * ASCII letters, and % or _ in the argument act as wildcards. An SQLiteException thrown while
	 * opening the database is outside the try and reaches the caller.
	 */
	public boolean isInstalled(String packageName) {
		SQLiteDatabase localSQLiteDatabase = getReadableDatabase();
		try {
			Cursor localCursor = localSQLiteDatabase.query("install", new String[] { "id", "package" },
					"package like ?", new String[] { packageName }, null, null, null);
			if (localCursor.moveToNext()) {
				boolean bool = true;
				localCursor.close();
				close();
				localSQLiteDatabase.close();
				return bool;
			}
			localCursor.close();
			localSQLiteDatabase.close();
			close();
		} catch (SQLiteException localSQLiteException) {
			close();
			localSQLiteException.printStackTrace();
			return false;
		}
		return false;
	}

	public void incrementDownAsync(String id, String type) {
		new DownloadCountIncrementer(this, id, type).start();
	}

	/**
	 * True when the ads table has at least one row with a non-null id; an empty table or an
	 * SQLiteException gives false.
	 */
	public boolean hasAds() {
		boolean flag = true;
		SQLiteDatabase localSQLiteDatabase;
		try {
			localSQLiteDatabase = getReadableDatabase();
			Cursor localCursor = localSQLiteDatabase.rawQuery("SELECT id FROM ads  limit ?", new String[] { "1" });
			if (localCursor.moveToNext()) {
				String id = localCursor.getString(localCursor.getColumnIndex("id"));
				localCursor.close();
				localSQLiteDatabase.close();
				if (id == null)
					flag = false;
			} else {
				localCursor.close();
				localSQLiteDatabase.close();
				close();
				flag = false;
			}
		} catch (SQLiteException localSQLiteException) {
			close();
			localSQLiteException.printStackTrace();
			flag = false;
		}
		return flag;
	}

	/**
	 * Expects an object whose "ads" array holds entries with id, name, icon, intro, package,
	 * appurl, bigpic and islock. It returns false for a null or empty string and for a missing or
	 * empty array, and true once the insert loop commits. Malformed JSON throws JSONException, and
	 * a non-numeric "size" throws NumberFormatException. Existing ads rows are kept, and clearAds
	 * is the way to drop them.
	 */
	public boolean saveAds(String json) throws JSONException {

		boolean flag = true;
		AdList localAdList = new AdList();
		if (json != null) {
			if ((json.length() >= 1)) {
				JSONObject localJSONObject = new JSONObject(json);
				JSONArray localJSONArray = localJSONObject.optJSONArray("ads");
				if ((localJSONArray == null) || (localJSONArray.length() == 0)) {
					flag = false;
				} else {
					String size = localJSONObject.optString("size");
					if ((size != null) && (!size.equals(""))) {
						localAdList.size = Integer.parseInt(size);
					}
					localAdList.totalCount = localJSONArray.length();
					// The installed list is built once per call with system packages excluded, and
					// each entry's package is checked against it by exact equality.
					ArrayList localList = Util.getInstalledPackages(AppConfig.context, false);
					SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
					SQLiteStatement localSQLiteStatement = null;
					try {
						// All inserts share one transaction. A duplicate id breaks the primary key
						// on ads, so execute throws; endTransaction in finally then rolls back
						// every row of this batch and the exception reaches the caller.
						localSQLiteDatabase.beginTransaction();
						localSQLiteStatement = localSQLiteDatabase
								.compileStatement("INSERT INTO ads (id,name,icon,intro,package,appurl,bigpic,islock) VALUES (?,?,?,?,?,?,?,?)");
						localAdList.initAds(localJSONArray.length());

						for (int i = 0;; i++) {
							if (i >= localJSONArray.length()) {
								// The transaction is marked successful only after the last entry,
								// so endTransaction commits only a batch that ran to completion.
								localSQLiteDatabase.setTransactionSuccessful();
								break;
							}
							JSONObject localJSONObject2 = localJSONArray.optJSONObject(i);
							String packageName = localJSONObject2.optString("package");
							// Entries without a package are dropped before the installed check, so
							// they are never stored.
							if ((packageName == null) || (packageName.equals("")))
								continue;
							// ads for apps already installed are not stored
							if (Util.containsString(AppConfig.context, localJSONObject2.optString("package"), localList)) {
								continue;
							} else {
								localSQLiteStatement.bindString(1, localJSONObject2.optString("id"));
								localSQLiteStatement.bindString(2, localJSONObject2.optString("name"));
								localSQLiteStatement.bindString(3, localJSONObject2.optString("icon"));
								localSQLiteStatement.bindString(4, localJSONObject2.optString("intro"));
								localSQLiteStatement.bindString(5, localJSONObject2.optString("package"));
								localSQLiteStatement.bindString(6, localJSONObject2.optString("appurl"));
								localSQLiteStatement.bindString(7, localJSONObject2.optString("bigpic"));
								localSQLiteStatement.bindString(8, localJSONObject2.optString("islock"));
								// clearBindings after each row keeps values from one entry out of
								// the next; every entry binds all eight slots, with optString
								// supplying "" for missing keys.
								localSQLiteStatement.execute();
								localSQLiteStatement.clearBindings();
							}
						}
					} finally {
						if (localSQLiteStatement != null)
							localSQLiteStatement.close();
						localSQLiteDatabase.endTransaction();
						localSQLiteDatabase.close();
					}
					flag = true;
				}
			} else {
				flag = false;
			}
		} else {
			flag = false;
		}

		return flag;
	}

	/**
	 * Builds one record per stats row as id,show,click,down,type, with records joined by "|". For
	 * two rows it gives something like "a1,3,0,1,t|a2,1,1,0,t". With no rows, or on an
	 * SQLiteException, the result is "".
	 */
	public String dumpStats() {
		StringBuffer localStringBuffer = new StringBuffer();
		try {
			SQLiteDatabase localSQLiteDatabase = getReadableDatabase();
			Cursor localCursor = localSQLiteDatabase.query("stats", null, null, null, null, null, null);
			while (true) {
				if (!localCursor.moveToNext()) {
					localCursor.close();
					localSQLiteDatabase.close();
					close();
					return localStringBuffer.toString();
				}
				String id = localCursor.getString(localCursor.getColumnIndex("id"));
				String show = localCursor.getString(localCursor.getColumnIndex("show"));
				String click = localCursor.getString(localCursor.getColumnIndex("click"));
				String down = localCursor.getString(localCursor.getColumnIndex("down"));
				String type = localCursor.getString(localCursor.getColumnIndex("type"));
				localStringBuffer.append(id).append(",");
				localStringBuffer.append(show).append(",");
				localStringBuffer.append(click).append(",");
				localStringBuffer.append(down).append(",");
				localStringBuffer.append(type);
				// isLast keeps a separator from trailing the final record.
				if (!localCursor.isLast())
					localStringBuffer.append("|");
			}

		} catch (SQLiteException localSQLiteException) {
			close();
			localSQLiteException.printStackTrace();

		}
		return localStringBuffer.toString();
	}

	public void recordInstallAsync(String id, String packageName) {
		new InstallRecordInserter(this, id, packageName).start();
	}

	/**
	 * True when a download row with this id exists and the id read back is non-null; otherwise
	 * false, including on an SQLiteException.
	 */
	public boolean hasDownload(String id) {
		boolean flag = true;
		SQLiteDatabase localSQLiteDatabase;
		try {
			
			localSQLiteDatabase = getReadableDatabase();
			Cursor localCursor = localSQLiteDatabase.rawQuery("SELECT id FROM download WHERE id=?", new String[] { id });
			if (localCursor.moveToNext()) {
				String downloadId = localCursor.getString(localCursor.getColumnIndex("id"));
				localCursor.close();
				localSQLiteDatabase.close();
				if (downloadId == null)
					flag = false;
			} else {
				localCursor.close();
				localSQLiteDatabase.close();
				flag = false;
			}
		} catch (SQLiteException localSQLiteException) {
			flag = false;
			close();
			localSQLiteException.printStackTrace();
		}
		return flag;
	}

	public void clearStatsAsync() {
		new StatsClearer(this).start();
	}

	/**
	 * Returns {id, type} of the first download row whose package matches through LIKE, or {"", ""}
	 * when none matches or the query fails.
	 */
	public String[] getDownloadInfo(String packageName) {
		String[] arrayOfString = { "", "" };
		try {
			SQLiteDatabase localSQLiteDatabase = getReadableDatabase();
			Cursor localCursor = localSQLiteDatabase.query("download", new String[] { "id", "package", "type" },
					"package like ?", new String[] { packageName }, null, null, null);
			if (!localCursor.moveToNext()) {
				localCursor.close();
				close();
				localSQLiteDatabase.close();
			} else {
				arrayOfString[0] = localCursor.getString(localCursor.getColumnIndex("id"));
				arrayOfString[1] = localCursor.getString(localCursor.getColumnIndex("type"));
				localCursor.close();
				close();
				localSQLiteDatabase.close();
			}

		} catch (SQLiteException localSQLiteException) {
			close();
			localSQLiteException.printStackTrace();
		}
		return arrayOfString;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		synchronized (this) {
			// IF NOT EXISTS lets onUpgrade call this again without touching tables that already
			// exist.
			db.execSQL("CREATE TABLE IF NOT EXISTS ads(id  varchar(100) primary key,name varchar(100), icon varchar(100),intro varchar(100),package varchar(100),appurl varchar(100),bigpic varchar(100),islock varchar(100))");
			// Stats has no key, so one id can have several rows, one per type; hasStat is what
			// keeps insertStat from adding a second row for the same id and type.
			db.execSQL("CREATE TABLE IF NOT EXISTS stats(id varchar(100) ,name varchar(100), show integer,click integer,down integer,type varchar(100),package varchar(100))");
			db.execSQL("CREATE TABLE IF NOT EXISTS download(id varchar(100) primary key ,name varchar(100), type varchar(100), package varchar(100))");
			db.execSQL("CREATE TABLE IF NOT EXISTS install(id varchar(100),name varchar(100), package varchar(100))");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		synchronized (this) {
			db.execSQL("DROP TABLE IF EXISTS variable");
			onCreate(db);
		}
	}
}
