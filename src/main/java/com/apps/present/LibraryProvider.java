/*
 * Implements the library entry points: initSDK and showPresent each make sure the app id and
 * secret are loaded, then hand off to the sync scheduler or the present trigger. Credentials are
 * taken from AppConfig's statics first, then from the "BOX_CONFIG" preferences, then from manifest
 * meta-data. Values found in the meta-data are written back to preferences, so a later lookup
 * stops at the preferences step. Both methods store the given context in AppConfig first, because
 * getPreferences needs it.
 */
package com.apps.present;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.apps.present.ads.PresentTrigger;
import com.apps.present.ads.SyncScheduler;
import com.appspresent.LibraryInterface;

public class LibraryProvider implements LibraryInterface {

	@Override
	public void initSDK(Context context, String appId, String appSecret) {
		try {
			// Forces android.os.AsyncTask to be loaded and initialised now, on the calling thread;
			// if the class is missing, the exception is only printed.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		AppConfig.context = context;

		// Credentials count as missing when either is null, the id is "0" or the secret is empty.
		// The same test is repeated after each fallback source.
		if (AppConfig.appId == null ||
				AppConfig.appSecret == null ||
				AppConfig.appId.equals("0") ||
				AppConfig.appSecret.length() == 0) {

			SharedPreferences prefs = AppConfig.getPreferences();
			AppConfig.appId = prefs.getString(AppConfig.appIdPrefKey, "0");
			AppConfig.appSecret = prefs.getString(AppConfig.appSecretPrefKey, "");
			// The defaults "0" and "" mean that preferences held no saved value.
			if (AppConfig.appId.equals("0") ||
					AppConfig.appSecret.length() == 0) {
				try {
					ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

					Bundle bundle = ai.metaData;
					if (bundle != null) {

						AppConfig.appId = bundle.getString(AppConfig.tuiAppIdKey);
						AppConfig.appSecret = bundle.getString(AppConfig.tuiAppSecretKey);
						prefs.edit().putString(AppConfig.appIdPrefKey, AppConfig.appId).commit();
						prefs.edit().putString(AppConfig.appSecretPrefKey, AppConfig.appSecret).commit();
					}
					if (AppConfig.appId == null ||
							AppConfig.appSecret == null ||
							AppConfig.appId.equals("0") ||
							AppConfig.appSecret.length() == 0) {
						// Stops without scheduling when no source supplied both values. If the
						// package lookup throws instead, the exception is printed and execution
						// still falls through to scheduling.
						Toast.makeText(context, "sdk init error", Toast.LENGTH_LONG).show();
						return;
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached with resolved credentials, or after a NameNotFoundException.
		SyncScheduler.fetchConfig();
		SyncScheduler.scheduleUpdateAlarm(AppConfig.context);
	}

	@Override
	public void showPresent(Context context) {
		// A null context makes the call do nothing at all.
		if (context != null) {
			AppConfig.context = context;

			if (AppConfig.appId == null ||
					AppConfig.appSecret == null ||
					AppConfig.appId.equals("0") ||
					AppConfig.appSecret.length() == 0) {
				SharedPreferences prefs = AppConfig.getPreferences();
				AppConfig.appId = prefs.getString(AppConfig.appIdPrefKey, "0");
				AppConfig.appSecret = prefs.getString(AppConfig.appSecretPrefKey, "");
				if (AppConfig.appId.equals("0") ||
						AppConfig.appSecret.length() == 0) {
					try {
						ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
						Bundle bundle = ai.metaData;
						if (bundle != null) {
							AppConfig.appId = bundle.getString(AppConfig.tuiAppIdKey);
							AppConfig.appSecret = bundle.getString(AppConfig.tuiAppSecretKey);
							prefs.edit().putString(AppConfig.appIdPrefKey, AppConfig.appId).commit();
							prefs.edit().putString(AppConfig.appSecretPrefKey, AppConfig.appSecret).commit();
						}
						if (AppConfig.appId == null ||
								AppConfig.appSecret == null ||
								AppConfig.appId.equals("0") ||
								AppConfig.appSecret.length() == 0) {
							Toast.makeText(context, "sdk init error", Toast.LENGTH_LONG).show();
							return;
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached with valid credentials, or after a NameNotFoundException during the
			// meta-data lookup.
			PresentTrigger.showPresentIfReady(context);
		}
	}

}
