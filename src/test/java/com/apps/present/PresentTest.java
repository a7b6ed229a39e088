/*
 * Drives the present end to end against the ad server TestHost starts. Each test begins from reset
 * SDK state with ads synced, calls showPresent and runs the main looper so any dialog is built.
 * The tests cover the grid's content and show record, the close icon, the three gating cases and
 * ShowActivity's delayed show.
 */
package com.apps.present;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.present.util.AdDatabase;

import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PresentTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		app = RuntimeEnvironment.getApplication();
		TestHost.initSdk();
	}

	private Dialog showPresent() {
		new LibraryProvider().showPresent(app);
		shadowOf(Looper.getMainLooper()).idle();
		// Null when no dialog was shown in this test.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void showPresentShowsSixteenNamedCellsWithIconsAndRecordsAShow() throws Exception {
		Dialog dialog = showPresent();
		assertTrue(dialog.isShowing());
		assertEquals("猜你喜欢的应用", ((TextView) dialog.findViewById(1020)).getText().toString());
		GridView grid = (GridView) dialog.findViewById(1000);
		assertEquals(16, grid.getAdapter().getCount());
		String data = new String(Files.readAllBytes(TestHost.data), "UTF-8");
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < 16; i++) {
			String name = ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(4098)).getText().toString();
			// Every cell name must appear between vertical bars in the server's data file.
			assertTrue(name, data.contains("|" + name + "|"));
			names.add(name);
		}
		// The set size proves the 16 names are all different.
		assertEquals(16, names.size());
		ImageView icon = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(4097);
		TestHost.waitFor(() -> TestHost.iconArrived(icon));
		// Showing the present leaves a stat row for ad 1001 with type 7.
		assertTrue(AdDatabase.create(app).hasStat("1001", "7"));
	}

	@Test
	public void theCloseIconHidesThePresent() {
		Dialog dialog = showPresent();
		// The close view is found as the second child of the title's parent.
		View close = ((ViewGroup) dialog.findViewById(1020).getParent()).getChildAt(1);
		close.performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void nothingShowsWhenSwitchedOffWithoutThePresentTypeOrTooSoon() {
		AppConfig.getPreferences().edit().putBoolean(AppConfig.appIsOpenKey, false).commit();
		assertNull(showPresent());
		AppConfig.getPreferences().edit().putBoolean(AppConfig.appIsOpenKey, true)
				.putString(AppConfig.appAdTypeKey, "banner").commit();
		assertNull(showPresent());
		// 29 minutes ago is 1,740,000 ms, below the 30-minute frequency the server sends
		// (1,800,000 ms), so the time check still blocks.
		AppConfig.getPreferences().edit().putString(AppConfig.appAdTypeKey, "present")
				.putLong("PRESENT_SHOW_TIME", System.currentTimeMillis() - 29 * 60000).commit();
		assertNull(showPresent());
	}

	@Test
	public void showActivitysButtonShowsThePresentOneSecondLater() {
		ShowActivity activity = Robolectric.setupActivity(ShowActivity.class);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.getChildAt(0).performClick();
		// 900 ms of simulated time is not enough; the next 100 ms reach the one-second delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
