/*
 * Keeps one ad server process per JVM: startStandIn launches stubs/AdServer.java once on port
 * 18765 with a temporary copy of stubs/ads.txt, and a daemon thread copies its output into a
 * buffer that output() returns. setUp must run first in every test: it waits out earlier syncs,
 * resets AppConfig's static fields, restores the data copy and clears the buffer. waitFor is the
 * single polling primitive, idling the main looper between checks.
 */
package com.apps.present;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.apps.present.util.AdDatabase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: starts the stand-in ad server once, on the port that the tests' manifest names and
 * with a copy of its data file, and puts the SDK's static state back before each test.
 */
public class TestHost {
	public static final String SERVER = "http://127.0.0.1:18765/";
	public static Path data;
	private static Process server;
	private static final StringBuffer output = new StringBuffer();

	public static void setUp() throws Exception {
		// A sync that an earlier test started would otherwise read this test's AppConfig.
		waitForSync();
		if (AppConfig.taskQueue != null) {
			// Stops the old queue's worker so an earlier test's image loads do not run into this
			// one.
			AppConfig.taskQueue.stop();
		}
		AppConfig.taskQueue = null;
		AppConfig.imageLoader = null;
		AppConfig.appId = "0";
		AppConfig.appSecret = "";
		// prefs is private, so reflection sets it back to null.
		Field prefs = AppConfig.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		prefs.set(null, null);
		AppConfig.context = RuntimeEnvironment.getApplication();
		startStandIn();
		// Tests rewrite the data file, so each one starts from a fresh copy.
		Files.copy(Paths.get("stubs/ads.txt"), data, REPLACE_EXISTING);
		output.setLength(0);
	}

	public static void startStandIn() throws Exception {
		if (server == null) {
			data = Files.createTempFile("ads", ".txt");
			Files.copy(Paths.get("stubs/ads.txt"), data, REPLACE_EXISTING);
			// The java launcher runs the single source file directly; port 18765 matches SERVER.
			server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdServer.java", "18765",
					data.toString()).redirectErrorStream(true).start();
			// Ends the server process when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream()));
			Thread pump = new Thread(() -> {
				try {
					for (String line; (line = reader.readLine()) != null;) {
						output.append(line).append('\n');
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			// Daemon, so the blocked reader never keeps the JVM alive.
			pump.setDaemon(true);
			pump.start();
			// Returns once the server has printed its start line.
			waitFor(() -> output.indexOf("stand-in ad server at") >= 0);
		}
	}

	public static void stopStandIn() throws Exception {
		server.destroy();
		server.waitFor();
		// Cleared so the next startStandIn launches a new process.
		server = null;
	}

	/** A host's initSDK; once it returns, the stand-in's ads are stored and its output is cleared. */
	public static void initSdk() throws Exception {
		new LibraryProvider().initSDK(RuntimeEnvironment.getApplication(), null, null);
		waitFor(() -> AdDatabase.create(RuntimeEnvironment.getApplication()).hasAds());
		waitForSync();
		output.setLength(0);
	}

	/** Waits until no SyncScheduler thread runs. */
	public static void waitForSync() throws Exception {
		// Matched by class name because SyncTask is package-private in another package.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().equals("com.apps.present.ads.SyncTask")));
	}

	/** What the stand-in printed since setUp. */
	public static String output() {
		return output.toString();
	}

	/** ImageView.setImageBitmap(null) leaves a drawable without a bitmap. */
	public static boolean iconArrived(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; stand-in printed:\n" + output);
			}
			// Polls every 20 ms; idling the main looper lets posted work such as icon loads
			// progress between checks.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
