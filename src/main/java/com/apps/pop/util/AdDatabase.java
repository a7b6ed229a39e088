/*
 * Keeps local ad records in a SQLite file: ads to show, show/click/download counters per ad id and
 * type in stats, downloaded apps, and installed packages. Server ad JSON enters through saveAds,
 * which skips packages already installed on the device, and getAds reads the stored ads back,
 * dropping any whose package matches a row in install. Methods that touch the database open it and
 * close it again before returning, so no connection is held between calls and callers need no open
 * or close order. Work meant for background threads is handed to the helper in
 * com.apps.present.util, which opens the same file.
 */
package com.apps.pop.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.apps.present.AppConfig;
import com.apps.present.util.AdItem;
import com.apps.present.util.AdList;
import com.apps.present.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用广告系统,本地数据库记录操作
 */
public class AdDatabase extends SQLiteOpenHelper {

	/**
	 * Version 1 with a null cursor factory; the name picks the file, so two helpers given the same
	 * name share one database.
	 */
	public AdDatabase(Context context, String name) {
		super(context, name, null, 1);
	}

	/**
	 * Builds a new helper on each call instead of caching one, each pointing at reqinfo.db.
	 */
	public static AdDatabase getInstance(Context context) {
		return new AdDatabase(context, "reqinfo.db");
	}

	/**
	 * com.apps.present.util的AdDatabase, 打开同一个数据库文件, 其线程做统计埋点
	 */
	private com.apps.present.util.AdDatabase presentDatabase() {
		// Uses AppConfig.context rather than a context held here, and getDatabaseName() so both
		// helpers work on the same file.
		return new com.apps.present.util.AdDatabase(AppConfig.context, getDatabaseName());
	}

	/**
	 * 更新数据库信息
	 * 
	 * @param adsid
	 *            广告id
	 * @param type
	 *            广告类型
	 * @param cv
	 *            要更新的键值对
	 */
	private void updateStats(String adsid, String type, HashMap cv) {

		// Copies each map entry into ContentValues and updates every stats row matching both id
		// and type. Keys are trimmed before the lookup, so a key stored with spaces yields a null
		// value, and each value must be an Integer or the cast throws ClassCastException.
		try {
			SQLiteDatabase db = getReadableDatabase();
			ContentValues values = new ContentValues();
			Set keys = cv.keySet();
			for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
				String key = ((String) iterator.next()).trim();
				Integer value = (Integer) cv.get(key);
				values.put(key, value);
			}
			db.update("stats", values, "id=? and type=?", new String[] { adsid, type });
			db.close();
			close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			close();
		}
	}

	/**
	 * 显示次数在原来的基础上增加1
	 * 
	 * @param adid
	 *            广告id
	 */
	private void incrementShow(String adid, String type) {
		// Reads show from the first matching row and writes back show plus one through
		// updateStats, so 3 becomes 4. The read and the write are separate steps with no
		// transaction around them, and nothing is written when no row matches.
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = db.query("stats", new String[] { "id", "show" }, "id=? and type=?", new String[] { adid, type }, null, null, null);
			if (c.moveToNext()) {
				int show = c.getInt(c.getColumnIndex("show"));
				HashMap map = new HashMap();
				map.put("show", show + 1);
				updateStats(adid, type, map);
				c.close();
			}
			db.close();
			close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			close();
		}
	}

	/**
	 * 记录显示广告的统计信息
	 * 
	 * @return 新插入记录的rowid, 已有记录或失败时为 -1
	 */
	public long recordStat(AdItem ad, String type) {
		// Branches on hasStat, so a later call for the same id and type raises show instead of
		// adding a row; stats has no key, so this check is what keeps one row per pair.
		long rt = -1;
		// 如果之前记录过，则显示次数递增1
		if (hasStat(ad.id, type)) {
			incrementShow(ad.id, type);
		}
		// 如果之前没有则显示次数设置成1
		else {
			// A new row starts at show 1 with click and down at 0; name is left unset.
			ContentValues cv = new ContentValues();
			cv.put("id", ad.id);
			cv.put("down", 0);
			cv.put("show", 1);
			cv.put("click", 0);
			cv.put("type", type);
			cv.put("package", ad.packageName);

			try {
				SQLiteDatabase db = getWritableDatabase();
				// 返回记录所在的行的rowid
				rt = db.insertOrThrow("stats", null, cv);
				db.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
				close();
			}
		}
		return rt;
	}

	/**
	 * 插入要下载的应用到download表中
	 * 
	 * @param id
	 *            应用的id号
	 * @return 已存在时为 -1, 否则为插入结果
	 */
	public long insertDownload(String id, String name, String type, String pname) {
		// Starts at 0, so an insert that throws returns 0, which differs from the -1 returned for
		// an id already in download.
		long rt = 0;

		if (hasDownload(id)) {
			return -1;
		} else {
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("name", name);
			values.put("type", type);
			values.put("package", pname);
			try {
				SQLiteDatabase db = getWritableDatabase();
				rt = db.insertOrThrow("download", null, values);
				db.close();
				close();
			} catch (SQLiteException e) {
				close();
				e.printStackTrace();
			}
		}
		return rt;
	}

	/**
	 * 删除ads表中所有元素
	 */
	public void clearAds() {
		// Removes every row of ads and leaves stats, download and install untouched.
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.delete("ads", null, null);
			db.close();
			close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			close();
		}

	}

	/**
	 * 判断stats是否含有某个应用广告或应用墙条目
	 * 
	 * @param adid
	 *            广告id
	 * @param type
	 *            广告类型
	 * @return
	 */
	public boolean hasStat(String adid, String type) {
		// True only when a row exists and its id is not NULL; no row and an SQLiteException both
		// give false.
		boolean rt = false;
		try {
			SQLiteDatabase db = getReadableDatabase();
			// stats表中应用id为adid,如果存在返回游标
			Cursor c = db.rawQuery("SELECT id FROM stats WHERE id=? and type = ?", new String[] { adid, type });

			if (c.moveToNext()) {
				String id = c.getString(c.getColumnIndex("id"));
				c.close();
				db.close();
				if (id != null) {
					rt = true;
				} else {
					rt = false;
				}

			} else {
				c.close();
				db.close();
				close();
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
			close();
		}
		return rt;

	}

	/**
	 * 获取广告在stats中的记录情况
	 * 
	 * @param adid
	 *            广告id
	 * @return int[2],其中int[0]存放显示次数,int[1]存放点击次数
	 */
	public int[] getStatCounts(String adid) {
		// Matches id alone, so when rows exist for several types only the first row the query
		// returns is read. Values are fetched as strings and parsed; with no row or an error both
		// slots stay 0.
		int rt[] = new int[2];

		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = db.query("stats", new String[] { "id", "show", "click" }, "id=?", new String[] { adid }, null, null, null);
			if (c.moveToNext()) {
				int showIndex = c.getColumnIndex("show");
				int clickIndex = c.getColumnIndex("click");
				if (showIndex > -1)
					rt[0] = Integer.parseInt(c.getString(showIndex));
				if (clickIndex > -1)
					rt[1] = Integer.parseInt(c.getString(clickIndex));
			}
			c.close();
			db.close();
			close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			close();
		}

		return rt;
	}

	/**
	 * 从本地询问该应用是否安装 返回该应用的安装与否
	 * 
	 * @return true 代表已安装, false 代表未安装
	 */
	public boolean isInstalled(String pack) {
		// The database is opened outside the try, so an SQLiteException from opening reaches the
		// caller. LIKE treats % and _ in the name as wildcards, and SQLite LIKE ignores ASCII
		// case.
		SQLiteDatabase db = getReadableDatabase();
		try {
			Cursor c = db.query("install", new String[] { "id", "package" }, "package like ?", new String[] { pack }, null, null, null);
			// 如果包名相同 则该应用已经安装过
			if (c.moveToNext()) {
				c.close();
				close();
				db.close();
				return true;
			}
			// 该应用尚未安装
			else {
				c.close();
				db.close();
				close();
				return false;
			}
		} catch (SQLiteException e) {
			close();
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 获取所有广告对象集合
	 * 首先判断广告是否安装，如果安装, 则不用加载出来
	 * 
	 * @return AdList 对象集合
	 */
	public AdList getAds() {
		// The array is sized to every row in ads, but only rows whose package is not in install
		// are stored, packed from slot 0. For example 5 rows with 2 installed fill slots 0 to 2,
		// and slots 3 and 4 keep whatever initAds put there. isInstalled runs once per row while
		// this cursor is open.
		AdList adlist = new AdList();
		try {
			SQLiteDatabase db = getReadableDatabase();
			// 通过字段查询所要数据获得数据游标
			Cursor c = db.query("ads", null, null, null, null, null, null);
			int mCount = c.getCount();
			adlist.initAds(mCount);
			int index = 0;
			while (c.moveToNext()) {
				AdItem ad = new AdItem(adlist);
				ad.id = c.getString(c.getColumnIndex("id"));
				ad.name = c.getString(c.getColumnIndex("name"));
				ad.icon = c.getString(c.getColumnIndex("icon"));
				ad.intro = c.getString(c.getColumnIndex("intro"));
				ad.packageName = c.getString(c.getColumnIndex("package"));
				ad.appUrl = c.getString(c.getColumnIndex("appurl"));
				ad.bigPic = c.getString(c.getColumnIndex("bigpic"));
				ad.isLock = c.getString(c.getColumnIndex("islock"));
				if (!isInstalled(ad.packageName)) {
					adlist.ads[index] = ad;
					++index;
				}
			}
			c.close();
			db.close();
			close();
			return adlist;
		} catch (SQLiteException e) {
			e.printStackTrace();
			close();
		}
		return adlist;
	}

	/**
	 * 启动应用刷新线程
	 */
	public void startAdsRefreshThread() {
		// Starts a StatsClearer thread through clearStatsAsync on a helper over the same file and
		// returns without waiting.
		presentDatabase().clearStatsAsync();
	}

	/**
	 * 从download表获取下载的应用信息
	 * 
	 * @return String[2],其中[0]存放id,[1]存放type
	 */
	public String[] getDownloadInfo(String pname) {
		// Returns {id, type} from the first row whose package matches under LIKE; both stay empty
		// strings when nothing matches or the query fails.
		String rt[] = { "", "" };
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = db.query("download", new String[] { "id", "package", "type" }, "package like ?", new String[] { pname }, null, null, null);
			if (c.moveToNext()) {
				String id = c.getString(c.getColumnIndex("id"));
				String type = c.getString(c.getColumnIndex("type"));
				rt[0] = id;
				rt[1] = type;
				c.close();
				close();
				db.close();
			} else {
				c.close();
				close();
				db.close();
			}
		} catch (SQLiteException e) {
			close();
			e.printStackTrace();
		}
		return rt;
	}

	/**
	 * 启动下载记录线程
	 * 
	 * @param id
	 *            应用id
	 */
	public void startDownloadRecordThread(String id, String packageName) {
		// Starts an InstallRecordInserter thread through recordInstallAsync and returns at once.
		presentDatabase().recordInstallAsync(id, packageName);
	}

	/**
	 * 下载埋点
	 */
	public void startStatsDownThread(String adId, String type) {
		// Starts a DownloadCountIncrementer thread for this id and type and returns at once.
		presentDatabase().incrementDownAsync(adId, type);
	}

	/**
	 * stats点击埋点
	 */
	public void startStatsClickThread(String adId, String type) {
		// Starts a ClickIncrementTask thread for this id and type and returns at once.
		presentDatabase().incrementClickAsync(adId, type);
	}

	/**
	 * 判断download是否含有某个应用
	 * 
	 * @param adid
	 *            广告id
	 * @return
	 */
	public boolean hasDownload(String adid) {
		// Same check as hasStat, on download by id alone; a NULL id, no row and an SQLiteException
		// all give false.
		boolean rt = false;
		try {
			SQLiteDatabase db = getReadableDatabase();
			// download表中应用id为adid,如果存在返回游标
			Cursor c = db.rawQuery("SELECT id FROM download WHERE id=?", new String[] { adid });
			if (c.moveToNext()) {
				String id = c.getString(c.getColumnIndex("id"));
				c.close();
				db.close();
				if (id != null) {
					rt = true;
				} else {
					rt = false;
				}
			} else {
				c.close();
				db.close();
			}
		} catch (SQLiteException e) {
			close();
			e.printStackTrace();
		}
		return rt;
	}

	/**
	 * 获取stats下显示过的所有广告，返回一个字符串
	 * 
	 * @return 一个字符串，各记录以"|"分隔，字段以","分隔
	 */
	public String getStatsString() {
		// isLast keeps a separator off the end, so two rows give a,3,1,0,x|b,1,0,0,y and no rows
		// give an empty string. A NULL column is appended as the text null.
		StringBuffer buffer = new StringBuffer();
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = db.query("stats", null, null, null, null, null, null);
			while (c.moveToNext()) {
				String id = c.getString(c.getColumnIndex("id"));
				String show = c.getString(c.getColumnIndex("show"));
				String click = c.getString(c.getColumnIndex("click"));
				String down = c.getString(c.getColumnIndex("down"));
				String type = c.getString(c.getColumnIndex("type"));
				buffer.append(id).append(",");
				buffer.append(show).append(",");
				buffer.append(click).append(",");
				buffer.append(down).append(",");
				buffer.append(type);
				if (!c.isLast()) {
					buffer.append("|");
				}
			}
			c.close();
			db.close();
			close();
		} catch (SQLiteException e) {
			close();
			e.printStackTrace();
		}
		return buffer.toString();
	}

	/**
	 * 判断广告表ads中是否含有广告
	 * 
	 * @return boolean
	 */
	public boolean hasAds() {

		// The limit is a bound argument, so at most one row comes back; the result is true only if
		// that row's id is not NULL.
		boolean rt = false;
		try {
			SQLiteDatabase db = getReadableDatabase();
			// 只取一条记录
			Cursor c = db.rawQuery("SELECT id FROM ads  limit ?", new String[] { "1" });
			if (c.moveToNext()) {
				String id = c.getString(c.getColumnIndex("id"));
				c.close();
				db.close();
				if (id != null) {
					rt = true;
				} else {
					rt = false;
				}
			} else {
				c.close();
				db.close();
				close();
			}
		} catch (SQLiteException e) {
			close();
			e.printStackTrace();
		}
		return rt;
	}

	/**
	 * 存储广告信息
	 * 
	 * @param json
	 *            服务器返回的广告json
	 * @return json为空或没有广告时为 false
	 * @throws JSONException
	 */
	public boolean saveAds(String json) throws JSONException {
		// Invalid JSON throws JSONException and a non-numeric size throws NumberFormatException,
		// both to the caller. The result is true even when every entry is skipped for an empty or
		// installed package.
		boolean rt = true;
		// 对ads数据库的操作
		AdList adlist = new AdList();
		if (json != null && json.length() >= 1) {
			JSONObject obj = new JSONObject(json);
			JSONArray array = obj.optJSONArray("ads");
			if (array != null && array.length() != 0) {
				String size = obj.optString("size");
				if (size != null && !size.equals("")) {
					adlist.size = Integer.parseInt(size);
				}
				adlist.totalCount = array.length();

				// 获取该手机所有已安装应用
				ArrayList al = Util.getInstalledPackages(AppConfig.context, false);

				// Rows already in ads are not removed here, so an id that is already stored breaks
				// the primary key just as a repeated id within the array does.
				SQLiteDatabase db = getWritableDatabase();
				String sql = "INSERT INTO ads (id,name,icon,intro,package,appurl,bigpic,islock) VALUES (?,?,?,?,?,?,?,?)";
				SQLiteStatement statement = null;

				try {
					// All inserts share one transaction: an exception from execute skips
					// setTransactionSuccessful, endTransaction in finally rolls back every row of
					// this batch, and the exception leaves saveAds.
					db.beginTransaction();
					statement = db.compileStatement(sql);
					adlist.initAds(array.length());
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.optJSONObject(i);
						// Skips entries with no package, then any whose package is in the
						// installed list read above; only the rest are bound and inserted.
						if (item.optString("package") != null && !item.optString("package").equals("")) {
							// 如果该应用未安装 则加入到数据库中
							if (!Util.containsString(AppConfig.context, item.optString("package"), al)) {
								statement.bindString(1, item.optString("id"));
								statement.bindString(2, item.optString("name"));
								statement.bindString(3, item.optString("icon"));
								statement.bindString(4, item.optString("intro"));
								statement.bindString(5, item.optString("package"));
								statement.bindString(6, item.optString("appurl"));
								statement.bindString(7, item.optString("bigpic"));
								statement.bindString(8, item.optString("islock"));
								statement.execute();
								// Clearing the bindings lets the one compiled statement be reused
								// for the next entry.
								statement.clearBindings();
							}
						}
					}
					db.setTransactionSuccessful();
				} finally {
					if (statement != null)
						statement.close();
					db.endTransaction();
					db.close();
				}
			} else {
				rt = false;
			}
		} else {
			rt = false;
		}
		return rt;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// stats and install have no key, while ads and download reject a repeated id. IF NOT
		// EXISTS lets onUpgrade run this again without losing data.
		synchronized (this) {
			// 每个应用有名称,图标,描述,包名,链接,大图,是否锁定
			db.execSQL("CREATE TABLE IF NOT EXISTS ads(" + "id " + " varchar(100) primary key," + "name varchar(100), " + "icon varchar(100)," + "intro varchar(100)," + "package varchar(100)," + "appurl varchar(100)," + "bigpic varchar(100)," + "islock varchar(100))");

			// 统计显示,点击,下载次数
			db.execSQL("CREATE TABLE IF NOT EXISTS stats(" + "id"+" varchar(100) ," + "name"+" varchar(100), " + "show integer," + "click integer," + "down integer,"+ "type varchar(100)," + "package varchar(100))");

			// 记录下载的应用
			db.execSQL("CREATE TABLE IF NOT EXISTS download(" + "id"+" varchar(100) primary key ," + "name"+" varchar(100), " + "type varchar(100), " + "package varchar(100))");

			// 记录安装过的应用id和包名
			db.execSQL("CREATE TABLE IF NOT EXISTS install(" + "id" + " varchar(100)," + "name"+" varchar(100), " + "package varchar(100))");

		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		synchronized (this) {
			// Drops only a table named variable; the four tables above are kept, and onCreate
			// creates any that are missing.
			db.execSQL("DROP TABLE IF EXISTS variable");
			onCreate(db);
		}
	}
}
