/*
 * Handles a tap on one grid cell: it records a click for that ad asynchronously in the database,
 * launches the library service for the ad, and shows a short toast.
 */
package com.apps.present.activity;

import android.view.View;
import android.widget.Toast;

import com.apps.present.AppConfig;
import com.apps.present.util.AdDatabase;
import com.apps.present.util.LibraryServiceLauncher;

class ItemClickListener implements View.OnClickListener {

	final AppGridAdapter adapter;
	private final int position;

	ItemClickListener(AppGridAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		AdDatabase db = AdDatabase.create(AppConfig.context);
		// The same code 7 is passed here as a string, to launchService as an int, and by
		// ShowListener with its show stat.
		db.incrementClickAsync(this.adapter.appList.ads[this.position].id,
				String.valueOf(7));

		LibraryServiceLauncher.launchService(
				this.adapter.appList.ads[this.position], 7);
		Toast.makeText(AppConfig.context, "正在为您下载，请稍后", Toast.LENGTH_SHORT).show();
	}

}
