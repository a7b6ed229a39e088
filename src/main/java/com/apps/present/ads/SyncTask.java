/*
 * Each thread runs one job picked by the constant passed in. CONFIG fetches and stores settings
 * and ads, STATS posts the stats dump, VERSION compares the server's token and refetches on
 * change, and any other value reports an install. All network access goes through request, which
 * rebuilds the URL from the manifest meta-data on every call and throws on any non-200 answer. So
 * every failure ends in run's catch before anything is written.
 */
package com.apps.present.ads;

import android.content.Context;
import android.content.pm.PackageManager;

import com.apps.present.AppConfig;
import com.apps.present.cache.ImageCache;
import com.apps.present.util.AdDatabase;
import com.apps.present.util.Util;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * This background thread makes one request of SyncScheduler's to the ad server. Every request
 * carries appid and sign, the md5 of app id and secret; the secret itself is never sent.
 */
class SyncTask extends Thread {
	static final int CONFIG = 1;
	static final int STATS = 2;
	static final int VERSION = 3;
	static final int ACTIVE = 4;

	private final int job;
	private final String adId;
	private final String type;

	SyncTask(int job, String adId, String type) {
		this.job = job;
		this.adId = adId;
		this.type = type;
	}

	@Override
	public void run() {
		try {
			switch (job) {
				case CONFIG:
					loadConfig();
					break;
				case STATS:
					uploadStats();
					break;
				case VERSION:
					// The token changes whenever the server's settings or ads do.
					String token = request("GET", "version", "", null).trim();
					// A token that differs from the stored one, including when none was stored
					// yet, triggers a full reload.
					if (!token.equals(AppConfig.getPreferences().getString(AppConfig.serverTokenKey, ""))) {
						loadConfig();
					}
					break;
				// ACTIVE and any unrecognized job code both take this branch.
				default:
					request("GET", "active", "&id=" + URLEncoder.encode(adId, "UTF-8") + "&type="
							+ URLEncoder.encode(type, "UTF-8"), null);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadConfig() throws Exception {
		String body = request("GET", "config", "", null);
		JSONObject config = new JSONObject(body);
		// The opt getters fill in false, empty text or 0 for keys the JSON lacks, so a partial
		// answer still overwrites all four settings. A body that is not JSON throws before this
		// point.
		AppConfig.getPreferences().edit()
				.putBoolean(AppConfig.appIsOpenKey, config.optBoolean("open"))
				.putString(AppConfig.appAdTypeKey, config.optString("adtype"))
				.putInt(AppConfig.adFrequencyKey, config.optInt("frequency"))
				.putString(AppConfig.serverTokenKey, config.optString("token"))
				.commit();
		AdDatabase db = AdDatabase.create(AppConfig.context);
		// Clear then save is not atomic: readers on other threads can see an empty ad list between
		// these two calls, which is why SyncTest waits for a non-empty list.
		db.clearAds();
		db.saveAds(body);
	}

	private void uploadStats() throws Exception {
		AdDatabase db = AdDatabase.create(AppConfig.context);
		String stats = db.dumpStats();
		// An empty dump sends nothing. The rows are cleared only after request returned, since a
		// non-200 answer throws first.
		if (stats.length() > 0) {
			request("POST", "stats", "", stats);
			db.clearStatsAsync();
		}
	}

	/**
	 * Returns the body of an HTTP 200 answer; any other answer throws.
	 */
	private String request(String method, String path, String params, String body) throws Exception {
		Context context = AppConfig.context;
		String server = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString(AppConfig.tuiServerUrlKey);
		URL url = new URL(server + path + "?appid=" + URLEncoder.encode(AppConfig.appId, "UTF-8") + "&sign="
				+ Util.md5(AppConfig.appId + AppConfig.appSecret) + params);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException(method + " " + url + ": HTTP " + code);
			}
			return new String(ImageCache.readStream(connection.getInputStream()), "UTF-8");
		} finally {
			// disconnect runs both on success and on the thrown non-200 path.
			connection.disconnect();
		}
	}
}
