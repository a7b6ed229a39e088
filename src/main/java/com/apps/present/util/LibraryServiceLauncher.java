/*
 * Packs one ad's fields into intent extras; the id extra is what makes LibraryService hand the
 * start to a DownloadTask.
 */
package com.apps.present.util;

import android.content.Intent;

import com.apps.present.AppConfig;
import com.appspresent.LibraryService;

/**
 * Starts LibraryService to download the app of one ad.
 */
public class LibraryServiceLauncher {

	public static void launchService(AdItem ad, int type) {
		Intent intent = new Intent(AppConfig.context, LibraryService.class);
		intent.putExtra("id", ad.id);
		intent.putExtra("name", ad.name);
		intent.putExtra("package", ad.packageName);
		intent.putExtra("appurl", ad.appUrl);
		// Stored as a String because DownloadTask reads it with getStringExtra.
		intent.putExtra("type", String.valueOf(type));
		AppConfig.context.startService(intent);
	}
}
