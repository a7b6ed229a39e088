/*
 * Holds process-wide static state for the SDK: the Android context, the app id and secret, the
 * shared image loader and task queue, and the key names used for preferences and manifest
 * meta-data. getPreferences opens the private "BOX_CONFIG" store on first use, but only after a
 * context has been set.
 */
package com.apps.present;

import android.content.Context;
import android.content.SharedPreferences;

import com.apps.present.cache.ImageLoader;
import com.apps.present.cache.TaskQueue;

public class AppConfig {
	public static Context context = null;
	private static SharedPreferences prefs = null;
	/**
	 * "0" here, an empty secret, or null in either field counts as credentials not yet loaded;
	 * LibraryProvider tests for exactly these values.
	 */
	public static String appId = "0";
	public static String appSecret = "";
	public static int[][] intGrid;
	public static ImageLoader imageLoader;
	public static TaskQueue taskQueue;

	public static String serverTokenKey = "server_token";
	public static String tuiAppIdKey    = "tui_app_id";
	public static String tuiAppSecretKey    = "tui_app_secret";
	public static String tuiServerUrlKey    = "tui_server_url";
	public static String appIdPrefKey   = "KEY_APP_ID";
	public static String appSecretPrefKey   = "KEY_APP_SECRET";
	public static String appIsOpenKey ="APP_IS_OPEN";
	public static String appAdTypeKey ="APP_AD_TYPE";
	public static String adFrequencyKey ="KEY_AD_FREQUENCY_VALUE";
	public static String presentShowStepKey ="present_show_step";
	/**
	 * Returns null while context is unset. The first store opened is kept, so setting a different
	 * context later does not reopen it.
	 */
	public static SharedPreferences getPreferences(){
		if((prefs == null)&&(context != null)){
			prefs = context.getSharedPreferences("BOX_CONFIG",Context.MODE_PRIVATE);
		}
		return prefs;
	}
}
