/*
 * Robolectric tests of the download and install flow: a tap on a grid cell of the present dialog
 * counts a click and starts LibraryService, and the service fetches the apk from the server at
 * TestHost.SERVER, posts a notification and opens the installer. The Receiver launches and reports
 * installed packages and restarts failed downloads after a connectivity change, while the alarm
 * and unlock paths sync with the server. Checks on server traffic wait for the lines
 * AdServer.handle prints, such as "GET /config", read through TestHost.output().
 */
package com.appspresent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import com.apps.present.LibraryProvider;
import com.apps.present.Receiver;
import com.apps.present.TestHost;
import com.apps.present.util.AdDatabase;
import com.apps.present.util.AdItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		app = RuntimeEnvironment.getApplication();
		notifications = app.getSystemService(NotificationManager.class);
		// failedDownloads is static, so without this clear a failure from an earlier test would
		// break the size check in the retry test.
		LibraryService.failedDownloads.clear();
		TestHost.initSdk();
	}

	/** The intent that a tap on the Notes cell starts LibraryService with. */
	private Intent notesDownload(String appUrl) {
		// These are the extras that a cell tap puts on the service intent, so these tests can
		// start the service without showing the dialog.
		Intent intent = new Intent(app, LibraryService.class);
		intent.putExtra("id", "1001").putExtra("name", "Notes").putExtra("package", "com.example.notes")
				.putExtra("appurl", appUrl).putExtra("type", "7");
		return intent;
	}

	private void runService(Intent intent) {
		// The intent goes to buildService, so startCommand delivers it to onStartCommand with
		// flags 0 and start id 1, after onCreate has run.
		Robolectric.buildService(LibraryService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void aTapOnACellCountsTheClickStartsTheDownloadOfItsAppAndToasts() throws Exception {
		new LibraryProvider().showPresent(app);
		// The dialog is posted to the main looper, so it only exists after the looper has run
		// idle.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) dialog.findViewById(1000);
		AdItem ad = (AdItem) grid.getAdapter().getItem(2);
		// A show row is inserted first so that the click has a row to count in; the wait below
		// reads the second value of getStats, the click count.
		AdDatabase.create(app).insertStat(ad, "7");
		grid.getAdapter().getView(2, null, grid).performClick();
		TestHost.waitFor(() -> AdDatabase.create(app).getStats(ad.id)[1] == 1);

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LibraryService.class.getName(), started.getComponent().getClassName());
		assertEquals(ad.id, started.getStringExtra("id"));
		assertEquals(ad.appUrl, started.getStringExtra("appurl"));
		assertEquals("7", started.getStringExtra("type"));
		assertEquals("正在为您下载，请稍后", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theServiceDownloadsTheAppNotifiesAndOpensTheInstaller() throws Exception {
		// A show row for ad 1001 lets the later download count appear as "1001,1,0,1,7" in
		// dumpStats.
		AdDatabase.create(app).insertStat(AdDatabase.create(app).loadAds().ads[0], "7");
		runService(notesDownload(TestHost.SERVER + "apps/1001.apk"));
		TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

		// The service records the ad id and type under the package name, which is what the install
		// path later reads.
		assertArrayEquals(new String[] { "1001", "7" }, AdDatabase.create(app).getDownloadInfo("com.example.notes"));
		File file = new File(app.getFilesDir(), "com.example.notes.apk");
		// The saved file is named after the package with ".apk" under filesDir, and it must match
		// stubs/app.apk byte for byte, which the server sends for any /apps/ path.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/app.apk")), Files.readAllBytes(file.toPath()));
		// The notification id is the ad id 1001 as a number.
		Notification notification = shadowOf(notifications).getNotification(1001);
		assertEquals("Notes", shadowOf(notification).getContentTitle());
		TestHost.waitFor(() -> AdDatabase.create(app).dumpStats().equals("1001,1,0,1,7"));
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(Uri.fromFile(file), installer.getData());
	}

	@Test
	public void anInstalledPackageIsReportedLaunchedAndLeftOutOfThePresent() throws Exception {
		AdDatabase.create(app).insertDownload("1001", "Notes", "7", "com.example.notes");
		// This notification stands for the download's own one, so that the test can check that the
		// install removes it.
		notifications.notify(1001, new Notification());
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = "com.example.notes";
		shadowOf(app.getPackageManager()).installPackage(notes);
		ComponentName main = new ComponentName("com.example.notes", "com.example.notes.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering a launcher activity gives the package something to start, which the receiver
		// is expected to launch.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

		// The static receiver is called directly, with the package in a "package:" data Uri as the
		// system sends it.
		Receiver.mReceiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
		assertNull(shadowOf(notifications).getNotification(1001));
		TestHost.waitFor(() -> TestHost.output().contains("activation reported: ad 1001, type 7"));
		TestHost.waitFor(() -> AdDatabase.create(app).isInstalled("com.example.notes"));
		// Once com.example.notes is installed, ad 1001 is no longer first, and 1002 leads the
		// list.
		assertEquals("1002", AdDatabase.create(app).loadAds().ads[0].id);

		// a package with nothing to launch is still reported and recorded
		AdDatabase.create(app).insertDownload("1002", "Weather", "7", "com.example.weather");
		// The same PackageInfo is reused under a new name, and no launcher activity is added, so
		// nothing may be started.
		notes.packageName = notes.applicationInfo.packageName = "com.example.weather";
		shadowOf(app.getPackageManager()).installPackage(notes);
		Receiver.mReceiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.weather")));
		TestHost.waitFor(() -> AdDatabase.create(app).isInstalled("com.example.weather"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aDownloadThatFailedStartsAgainAfterANetworkChange() throws Exception {
		// With the server stopped, the download fails and lands in failedDownloads; the server is
		// started again before the retry.
		TestHost.stopStandIn();
		runService(notesDownload(TestHost.SERVER + "apps/1001.apk"));
		TestHost.waitFor(() -> LibraryService.failedDownloads.size() == 1);
		TestHost.startStandIn();

		Receiver.mReceiver.onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		Intent restart = shadowOf(app).getNextStartedService();
		// The restart intent must carry is_continue=true, and running it clears the failed list
		// once the notification appears.
		assertTrue(restart.getBooleanExtra("is_continue", false));
		runService(restart);
		TestHost.waitFor(() -> shadowOf(notifications).getNotification(1001) != null);
		assertTrue(LibraryService.failedDownloads.isEmpty());
	}

	@Test
	public void theUpdateAlarmsStartSyncsWithTheServer() throws Exception {
		AdDatabase.create(app).insertStat(AdDatabase.create(app).loadAds().ads[0], "7");
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// The PendingIntent of the next scheduled alarm holds the intent that starts the sync, so
		// running it uploads the 1001 stats row and fetches /config.
		Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		runService(alarm);
		TestHost.waitFor(() -> TestHost.output().contains("stats uploaded: 1001,1,0,0,7"));
		TestHost.waitFor(() -> TestHost.output().contains("GET /config"));
	}

	@Test
	public void aCreatedServicesReceiverGetsUnlocks() throws Exception {
		// The service is only created, not started, so the /version request can only come from a
		// receiver registered when the service was created that reacts to ACTION_USER_PRESENT.
		Robolectric.buildService(LibraryService.class).create();
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		TestHost.waitFor(() -> TestHost.output().contains("GET /version"));
	}
}
