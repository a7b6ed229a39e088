/*
 * Robolectric tests that drive AdDatabase against a freshly created instance per test. They cover
 * saving an ads JSON list, counting shows, clicks and downloads per ad and type, recording
 * installs, choosing ads, and one image-loading check through Util.fillImage. The async methods
 * run on other threads, so their results are polled with TestHost.waitFor through newly created
 * AdDatabase instances rather than through the db field.
 */
package com.apps.present.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteConstraintException;
import android.widget.ImageView;

import com.apps.present.AppConfig;
import com.apps.present.TestHost;
import com.apps.present.cache.ImageLoader;
import com.apps.present.cache.KeyedTask;
import com.apps.present.cache.TaskQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdDatabaseTest {
	private Application app;
	private AdDatabase db;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		app = RuntimeEnvironment.getApplication();
		db = AdDatabase.create(app);
	}

	/**
	 * Takes alternating id and package arguments, so it needs an even count or idsAndPackages[i +
	 * 1] throws; json("1", "com.a") gives {"size":"16","ads":[{"id":"1","name":"App
	 * 1","package":"com.a"}]}.
	 */
	static String json(String... idsAndPackages) {
		StringBuilder ads = new StringBuilder();
		for (int i = 0; i < idsAndPackages.length; i += 2) {
			// The separator is empty for the first ad only, so the array never starts with a
			// comma.
			ads.append(i == 0 ? "" : ",").append("{\"id\":\"").append(idsAndPackages[i]).append("\",\"name\":\"App ")
					.append(idsAndPackages[i]).append("\",\"package\":\"").append(idsAndPackages[i + 1]).append("\"}");
		}
		return "{\"size\":\"16\",\"ads\":[" + ads + "]}";
	}

	/**
	 * Only id and packageName are set, with the package "pkg." plus the id; every other AdItem
	 * field keeps its default.
	 */
	static AdItem item(String id) {
		AdItem item = new AdItem(new AdList());
		item.id = id;
		item.packageName = "pkg." + id;
		return item;
	}

	@Test
	public void saveAdsRejectsEmptyInputAndLeavesOutInstalledApps() throws Exception {
		// Null, empty text, an object without "ads" and an empty ads array must all return false
		// and store nothing.
		assertFalse(db.saveAds(null));
		assertFalse(db.saveAds(""));
		assertFalse(db.saveAds("{}"));
		assertFalse(db.saveAds("{\"ads\":[]}"));
		assertFalse(db.hasAds());

		// Marking com.b as installed makes saveAds drop ad 2, and ad 3 is dropped for its empty
		// package, so only ad 1 of the three remains.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.b";
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = "com.b";
		shadowOf(app.getPackageManager()).installPackage(installed);
		assertTrue(db.saveAds(json("1", "com.a", "2", "com.b", "3", "")));
		AdList list = db.loadAds();
		assertEquals(1, list.ads.length);
		assertEquals("1", list.ads[0].id);
		assertEquals("App 1", list.ads[0].name);
	}

	@Test
	public void saveAdsRollsBackTheWholeListOnADuplicateId() throws Exception {
		// The third ad repeats id "1", so the insert throws and the first two rows must not
		// survive, as hasAds checks.
		try {
			db.saveAds(json("1", "com.a", "2", "com.b", "1", "com.c"));
			fail("a duplicate id must throw");
		} catch (SQLiteConstraintException expected) {
		}
		assertFalse(db.hasAds());
	}

	@Test
	public void insertStatStartsAtOneThenCountsAndDumpStatsJoinsRows() {
		// The first stat for (a, 7) returns a new row id, while a repeat for the same id and type
		// returns -1 and raises its show count instead, giving the "a,2,0,0,7" row; rows are
		// "id,show,click,down,type" joined by "|".
		assertTrue(db.insertStat(item("a"), "7") > 0);
		db.insertStat(item("a"), "5");
		assertEquals(-1, db.insertStat(item("a"), "7"));
		db.insertStat(item("b"), "5");
		assertArrayEquals(new int[] { 2, 0 }, db.getStats("a"));
		// a show counts for its own type only
		assertEquals("a,2,0,0,7|a,1,0,0,5|b,1,0,0,5", db.dumpStats());
	}

	@Test
	public void backgroundThreadsCountDownloadsRecordInstallsAndClearStats() throws Exception {
		db.saveAds(json("1", "com.a", "2", "com.b"));
		db.insertStat(item("1"), "7");
		db.insertStat(item("1"), "5");
		// Each thread closes the helper that started it, so the checks read through fresh ones.
		db.incrementDownAsync("1", "7");
		TestHost.waitFor(() -> AdDatabase.create(app).dumpStats().equals("1,1,0,1,7|1,1,0,0,5"));

		AdDatabase.create(app).recordInstallAsync("2", "com.b");
		TestHost.waitFor(() -> AdDatabase.create(app).isInstalled("com.b"));
		AdList list = AdDatabase.create(app).loadAds();
		assertEquals("1", list.ads[0].id);
		// After the install of com.b, loadAds still returns two entries, but the second one
		// carries no id.
		assertEquals(null, list.ads[1].id);

		AdDatabase.create(app).clearStatsAsync();
		TestHost.waitFor(() -> AdDatabase.create(app).dumpStats().isEmpty());
	}

	@Test
	public void selectAdsPrefersAdsShownLessThanFourTimesAndSkipsInstalledOnes() throws Exception {
		db.saveAds(json("1", "com.a", "2", "com.b", "3", "com.c", "4", "com.d", "5", "com.e"));
		// Four shows of ad 1 put it out of the preferred set, and ad 5 is installed, so
		// selectAds(4) picks ads 2, 3 and 4 first.
		for (int i = 0; i < 4; i++) {
			db.insertStat(item("1"), "7");
		}
		db.recordInstallAsync("5", "com.e");
		TestHost.waitFor(() -> AdDatabase.create(app).isInstalled("com.e"));

		AdList selected = AdDatabase.create(app).loadAds().selectAds(4, app);
		assertEquals("2", selected.ads[0].id);
		assertEquals("3", selected.ads[1].id);
		assertEquals("4", selected.ads[2].id);
		// more slots than ads: the top-up stops at the end of the list
		assertEquals("1", AdDatabase.create(app).loadAds().selectAds(10, app).ads[3].id);
	}

	@Test
	public void fillImagePutsALoadedIconIntoItsViewEvenAfterAFailedTask() throws Exception {
		// Fresh loader and queue instances replace the static ones, and a task that throws runs
		// first so that the fill below goes through a queue that has already seen a failure.
		AppConfig.imageLoader = new ImageLoader(app);
		AppConfig.taskQueue = new TaskQueue();
		boolean[] failed = { false };
		AppConfig.taskQueue.enqueue(new KeyedTask("failing") {
			@Override
			public void execute() {
				failed[0] = true;
				throw new IllegalStateException("a task failed");
			}
		}, 1);
		TestHost.waitFor(() -> failed[0]);
		ImageView view = new ImageView(app);
		new Util().fillImage(TestHost.SERVER + "icons/1001.png", view);
		TestHost.waitFor(() -> TestHost.iconArrived(view));
		// the icon is fetched once
		TestHost.waitFor(() -> TestHost.output().contains("GET /icons/1001.png"));
		// Splitting with limit -1 keeps a trailing empty piece, so pieces minus one is the match
		// count: a log holding the request once splits into 2 pieces, giving 1.
		assertEquals(1, TestHost.output().split("GET /icons/1001.png", -1).length - 1);
	}
}
