/*
 * One static gate in front of the present: a server switch check, then a time check against the
 * stored last show time, then a hand-driven AppGridActivity.
 */
package com.apps.present.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.apps.present.AppConfig;
import com.apps.present.activity.AppGridActivity;
import com.apps.present.util.Util;

/**
 * Decides whether the present may show now, and shows it through AppGridActivity.
 */
public class PresentTrigger {

	/**
	 * Shows nothing unless the server switched the present on and at least the server's frequency,
	 * in minutes, has passed since the last show. AppGridActivity runs as a plain object on the
	 * caller's thread, whose looper then loads the ads and shows the dialog.
	 */
	public static void showPresentIfReady(Context context) {
		if (!Util.isInWhiteList(context, "present")) {
			return;
		}
		SharedPreferences prefs = AppConfig.getPreferences();
		// 60000L makes the product a long. A stored frequency of 30 gives 1,800,000 ms, and a
		// missing one gives 0, which never blocks.
		long frequency = prefs.getInt(AppConfig.adFrequencyKey, 0) * 60000L;
		// With no stored show time the elapsed time is the whole clock value, so a first show
		// passes; a show 29 minutes ago under frequency 30 returns here.
		if (System.currentTimeMillis() - prefs.getLong("PRESENT_SHOW_TIME", 0) < frequency) {
			return;
		}
		AppGridActivity present = new AppGridActivity(context);
		// Called in Activity lifecycle order, onCreate then onStart, before tryShow.
		present.onCreate(null);
		present.onStart();
		present.tryShow();
	}
}
