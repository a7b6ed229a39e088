/*
 * Dispatches each start by its extras. Anything other than an id or is_continue, including a null
 * intent, runs a stats upload and a config fetch on two concurrent threads. The static
 * failedDownloads list is filled by DownloadTask threads and drained here under the same lock.
 */
package com.appspresent;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.apps.present.Receiver;
import com.apps.present.ads.SyncScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's service. Started with an ad's extras it downloads that ad's app; with is_continue it
 * starts the downloads that failed again; with neither, as the update alarm starts it, it syncs
 * with the ad server. While it lives, Receiver.mReceiver gets unlock, network and install
 * broadcasts.
 */
public class LibraryService extends Service {
	/**
	 * The start intents of downloads that failed, kept until the next start with is_continue.
	 */
	static final List<Intent> failedDownloads = new ArrayList<Intent>();

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(Receiver.mReceiver, filter);
		IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// PACKAGE_ADDED broadcasts carry a package URI, so they match only a filter with the
		// package scheme; that is why this is a second registration.
		packageFilter.addDataScheme("package");
		registerReceiver(Receiver.mReceiver, packageFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra("id")) {
			new DownloadTask(this, intent).start();
		} else if (intent != null && intent.getBooleanExtra("is_continue", false)) {
			synchronized (failedDownloads) {
				for (Intent failed : failedDownloads) {
					new DownloadTask(this, failed).start();
				}
				// Cleared inside the lock after starting the retries. A retry that fails again
				// blocks on the lock until this returns, then adds to the emptied list, so it is
				// kept for the next is_continue.
				failedDownloads.clear();
			}
		} else {
			SyncScheduler.sendData();
			SyncScheduler.fetchConfig();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// One unregister removes both filters registered in onCreate.
		unregisterReceiver(Receiver.mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
