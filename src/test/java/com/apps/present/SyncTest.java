/*
 * Checks the sync paths against the ad server TestHost runs: a full initSDK, an initSDK without
 * credentials, stats upload and token-driven refetch on unlock, and failures that must leave
 * stored data untouched. Server-side effects are read from TestHost.output, the server's printed
 * log. Every request runs on its own SyncTask thread, so results are awaited by polling.
 */
package com.apps.present;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.apps.present.ads.SyncScheduler;
import com.apps.present.util.AdDatabase;
import com.apps.present.util.AdItem;
import com.apps.present.util.AdList;
import com.appspresent.LibraryInterface;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	private Bundle metaData() {
		// Returns the live meta-data bundle, so removing or changing a key here affects the next
		// request, which reads it again.
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
	}

	/** Unlocks the screen just after a present was shown, so that only the sync runs. */
	private void unlock() {
		AppConfig.getPreferences().edit().putLong("PRESENT_SHOW_TIME", System.currentTimeMillis()).commit();
		Receiver.mReceiver.onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
	}

	@Test
	public void initSdkWithManifestCredentialsStoresTheServersSettingsAndAds() throws Exception {
		LibraryInterface sdk = new LibraryProvider();
		sdk.initSDK(app, null, null);
		// initSDK returns before the sync finishes; hasAds is the signal that fetchConfig stored
		// the list.
		TestHost.waitFor(() -> AdDatabase.create(app).hasAds());

		SharedPreferences prefs = AppConfig.getPreferences();
		assertEquals("demo-app", prefs.getString(AppConfig.appIdPrefKey, ""));
		assertTrue(prefs.getBoolean(AppConfig.appIsOpenKey, false));
		assertEquals("present", prefs.getString(AppConfig.appAdTypeKey, ""));
		assertEquals(30, prefs.getInt(AppConfig.adFrequencyKey, 0));
		// Only the token's length, 32 characters, is checked, since its value changes with the
		// data.
		assertEquals(32, prefs.getString(AppConfig.serverTokenKey, "").length());
		AdList ads = AdDatabase.create(app).loadAds();
		assertEquals(24, ads.ads.length);
		assertEquals("Notes", ads.ads[0].name);
		assertEquals(TestHost.SERVER + "icons/1001.png", ads.ads[0].icon);

		SyncScheduler.scheduleUpdateAlarm(app);
		// Exactly one alarm after this repeat call shows that scheduleUpdateAlarm replaces the
		// alarm rather than adding one.
		assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
	}

	@Test
	public void initSdkWithoutCredentialsToastsAndSendsNothing() throws Exception {
		// Without the secret in the manifest, initSDK cannot resolve credentials and only shows a
		// toast.
		metaData().remove(AppConfig.tuiAppSecretKey);
		LibraryInterface sdk = new LibraryProvider();
		sdk.initSDK(app, null, null);
		assertEquals("sdk init error", ShadowToast.getTextOfLatestToast());
		// A later showPresent or initSDK toasts again rather than failing on the unset credentials.
		ShadowToast.reset();
		sdk.showPresent(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("sdk init error", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		sdk.initSDK(app, null, null);
		assertEquals(2, ShadowToast.shownToastCount());
		// Gives any SyncTask these calls might have started time to appear before waitForSync
		// looks, so the empty-output check is meaningful.
		Thread.sleep(300);
		TestHost.waitForSync();
		assertEquals("", TestHost.output());
	}

	@Test
	public void unlockUploadsTheStatsAndClearsThem() throws Exception {
		TestHost.initSdk();
		AdItem first = AdDatabase.create(app).loadAds().ads[0];
		AdDatabase.create(app).insertStat(first, "7");
		unlock();
		// The server prints each uploaded row; 1001,1,0,0,7 is the single show just inserted for
		// type 7.
		TestHost.waitFor(() -> TestHost.output().contains("stats uploaded: 1001,1,0,0,7"));
		// Clearing happens on StatsClearer's thread after the upload, so it is awaited separately.
		TestHost.waitFor(() -> AdDatabase.create(app).dumpStats().isEmpty());
	}

	@Test
	public void unlockRefetchesOnceTheServersTokenChanged() throws Exception {
		TestHost.initSdk();
		String data = new String(Files.readAllBytes(TestHost.data), "UTF-8");
		// Renaming an ad in the data file changes the server's token, which the unlock's version
		// check picks up.
		Files.write(TestHost.data, data.replace("|Notes|", "|Notebook|").getBytes("UTF-8"));
		unlock();
		// fetchConfig clears the ads before it stores the new list.
		TestHost.waitFor(() -> {
			AdItem[] ads = AdDatabase.create(app).loadAds().ads;
			return ads.length > 0 && "Notebook".equals(ads[0].name);
		});
	}

	@Test
	public void aRefusedOrUnreachableServerLeavesTheStoredAdsAsTheyWere() throws Exception {
		TestHost.initSdk();
		TestHost.waitForSync();
		String token = AppConfig.getPreferences().getString(AppConfig.serverTokenKey, "");
		Files.write(TestHost.data, new String(Files.readAllBytes(TestHost.data), "UTF-8").replace("|Notes|", "|Notebook|")
				.getBytes("UTF-8"));

		// A wrong secret changes the sign, so the server answers with something other than 200 and
		// request throws before loadConfig writes.
		AppConfig.appSecret = "wrong";
		SyncScheduler.fetchConfig();
		TestHost.waitFor(() -> TestHost.output().contains("refused"));
		TestHost.waitForSync();
		AppConfig.appSecret = "demo-secret";
		// fetchConfig now targets port 1 on the loopback, and the test expects this fetch to fail
		// before any ad data arrives.
		metaData().putString(AppConfig.tuiServerUrlKey, "http://127.0.0.1:1/");
		SyncScheduler.fetchConfig();
		TestHost.waitForSync();

		// Both failures kept the first list and token, even though the data file had changed.
		assertEquals("Notes", AdDatabase.create(app).loadAds().ads[0].name);
		assertEquals(24, AdDatabase.create(app).loadAds().ads.length);
		assertEquals(token, AppConfig.getPreferences().getString(AppConfig.serverTokenKey, ""));
	}
}
