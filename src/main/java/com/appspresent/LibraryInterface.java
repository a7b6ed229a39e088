package com.appspresent;

import android.content.Context;

/**
 * What the host app calls. LibraryProvider implements it.
 */
public interface LibraryInterface {

	/**
	 * Resolves the app id and secret, syncs with the ad server and schedules the update alarm.
	 */
	void initSDK(Context context, String appId, String appSecret);

	/**
	 * Shows the present when the server has switched it on and its frequency allows it.
	 */
	void showPresent(Context context);
}
