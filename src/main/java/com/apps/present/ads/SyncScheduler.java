/*
 * Front end for SyncTask: each public method starts a new SyncTask thread with one job code and
 * returns at once, so calls never wait for each other and two syncs can run side by side.
 * scheduleUpdateAlarm instead arranges for LibraryService to be started each hour, and that start
 * calls sendData and fetchConfig.
 */
package com.apps.present.ads;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.appspresent.LibraryService;

/**
 * Syncs with the ad server that the host app's manifest meta-data tui_server_url names. Each call
 * runs on a SyncTask thread; a failure is printed and leaves what is stored as it was.
 */
public class SyncScheduler {

	/**
	 * Stores the server's settings in the preferences and replaces the stored ads with its list.
	 */
	public static void fetchConfig() {
		new SyncTask(SyncTask.CONFIG, null, null).start();
	}

	/**
	 * Uploads the stats rows and clears them once the server took them.
	 */
	public static void sendData() {
		new SyncTask(SyncTask.STATS, null, null).start();
	}

	/**
	 * Fetches the settings again when the server's token differs from the stored one.
	 */
	public static void fetchVersion() {
		new SyncTask(SyncTask.VERSION, null, null).start();
	}

	/**
	 * Tells the server that the app of this ad was installed.
	 */
	public static void reportActive(String adId, String type) {
		// adId and type become query parameters, each URL-encoded by SyncTask.
		new SyncTask(SyncTask.ACTIVE, adId, type).start();
	}

	/**
	 * One hourly inexact alarm that starts LibraryService with no extras. The same PendingIntent
	 * each time, so a new call replaces the alarm.
	 */
	public static void scheduleUpdateAlarm(Context context) {
		Intent intent = new Intent(context, LibraryService.class);
		PendingIntent operation = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device; the first start is one hour from now, not immediately.
		alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
				AlarmManager.INTERVAL_HOUR, operation);
	}
}
