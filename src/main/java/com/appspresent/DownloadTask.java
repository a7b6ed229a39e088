/*
 * Reads the start intent's extras, records the download, fetches the whole file, writes it, then
 * notifies and launches the installer. A failure skips everything after the write and parks the
 * intent in LibraryService.failedDownloads.
 */
package com.appspresent;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.apps.present.cache.ImageCache;
import com.apps.present.util.AdDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * This background thread downloads the app of one ad into the app's files, named after its
 * package, then shows a notification whose id is the ad id and opens the package installer. A
 * download that fails is kept for the next start with is_continue.
 */
@SuppressWarnings("deprecation")
class DownloadTask extends Thread {
	final LibraryService service;
	private final Intent intent;

	DownloadTask(LibraryService service, Intent intent) {
		this.service = service;
		this.intent = intent;
	}

	@Override
	public void run() {
		String id = intent.getStringExtra("id");
		String name = intent.getStringExtra("name");
		String type = intent.getStringExtra("type");
		String packageName = intent.getStringExtra("package");
		AdDatabase db = AdDatabase.create(service);
		// Recorded before the download starts, so a failed attempt is recorded too.
		db.insertDownload(id, name, type, packageName);
		File file = new File(service.getFilesDir(), packageName + ".apk");
		try {
			// The whole file is held in memory before anything is written.
			byte[] bytes = ImageCache.readStream(new URL(intent.getStringExtra("appurl")).openStream());
			if (bytes == null) {
				throw new IOException("download of " + packageName + " broke off");
			}
			FileOutputStream out = new FileOutputStream(file);
			out.write(bytes);
			out.close();
			// The package installer reads the file from outside this app.
			file.setReadable(true, false);
		} catch (IOException e) {
			e.printStackTrace();
			// Locked because several DownloadTask threads and LibraryService's retry loop share
			// this static list.
			synchronized (LibraryService.failedDownloads) {
				LibraryService.failedDownloads.add(intent);
			}
			return;
		}
		Notification notification = new Notification.Builder(service)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(name)
				.setContentText("下载完成")
				.build();
		NotificationManager notManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ad id doubles as the notification id, so it must parse as an int. Ad 1001 gets
		// notification 1001, and a second download of the same ad replaces that notification.
		notManager.notify(Integer.parseInt(id), notification);
		db.incrementDownAsync(id, type);
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// Needed because the installer is started from a Service, not an Activity.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(install);
	}
}
