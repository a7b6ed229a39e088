/*
 * Runs the example host under Robolectric as a plain program. main hands this class to JUnit, and
 * run probes the ad server named in the manifest, starts HostActivity, polls the ad database until
 * the sync has stored ads, clicks the button and prints each grid cell of the dialog that appears.
 * Nothing is asserted: a server that does not answer, or a present that does not show, ends run
 * early without a failure.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.present.util.AdDatabase;

import java.net.Socket;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the example host app under Robolectric, which stands in for Android here. It is a start,
 * not a test, and asserts nothing: it waits for the SDK's sync with the stand-in ad server, taps
 * the host's button and prints each cell of the present that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HostLauncher {

	public static void main(String[] args) {
		// Exits with 0 only when run threw nothing; failure traces are printed first.
		Result result = new JUnitCore().run(HostLauncher.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		URL server = new URL(app.getPackageManager().getApplicationInfo(app.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString("tui_server_url"));
		// Only opens and closes a TCP connection. A URL without an explicit port gives getPort()
		// -1, which the Socket constructor rejects, so that case also lands in the catch.
		try (Socket probe = new Socket(server.getHost(), server.getPort())) {
			System.out.println("The stand-in ad server answers at " + server);
		} catch (Exception e) {
			System.out.println("The stand-in ad server is not running at " + server
					+ "; start it first: java stubs/AdServer.java " + server.getPort());
			return;
		}
		HostActivity host = Robolectric.setupActivity(HostActivity.class);
		System.out.println("Host started; the SDK syncs with the ad server.");
		// Polls at most 200 times 50 ms, about 10 seconds, then goes on even if no ads arrived.
		for (int i = 0; i < 200 && !AdDatabase.create(host).hasAds(); i++) {
			Thread.sleep(50);
		}
		System.out.println("Tapping the host's button.");
		((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// Runs the main-looper work the click posted, so the dialog exists before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog present = ShadowDialog.getLatestDialog();
		if (present == null || !present.isShowing()) {
			System.out.println("No present showed.");
			return;
		}
		System.out.println("The present shows: " + ((TextView) present.findViewById(1020)).getText());
		GridView grid = (GridView) present.findViewById(1000);
		// getView with a null convertView builds a fresh cell per position; their icons load
		// asynchronously into these detached views.
		View[] cells = new View[grid.getAdapter().getCount()];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = grid.getAdapter().getView(i, null, grid);
		}
		for (int i = 0; i < 200 && iconsMissing(cells) > 0; i++) {
			Thread.sleep(50);
			// Icon results are posted to the main looper, so it must be idled for them to land.
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = 0; i < cells.length; i++) {
			System.out.printf("cell %2d: %-12s icon %s%n", i + 1, ((TextView) cells[i].findViewById(4098)).getText(),
					iconsMissing(cells[i]) == 0 ? "arrived" : "missing");
		}
	}

	private static int iconsMissing(View... cells) {
		int missing = 0;
		for (View cell : cells) {
			ImageView icon = (ImageView) cell.findViewById(4097);
			if (!(icon.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) icon.getDrawable()).getBitmap() == null) {
				missing++;
			}
		}
		return missing;
	}
}
