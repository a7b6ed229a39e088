/*
 * Stores one ad from JSON, records three shows of it under two types plus one click, then checks
 * the per-ad counts and the stats string. Rows in the string are joined by a vertical bar, and
 * types 7 and 5 keep separate rows: 2 shows and 1 click for 7, and 1 show for 5.
 */
package com.apps.pop.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.apps.present.TestHost;
import com.apps.present.util.AdList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdDatabaseTest {

	@Test
	public void storesAdsAndCountsTheirShowsAndClicks() throws Exception {
		TestHost.setUp();
		AdDatabase db = AdDatabase.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(db.saveAds("{\"ads\":[{\"id\":\"1\",\"name\":\"Notes\",\"package\":\"com.a\"}]}"));
		AdList ads = db.getAds();
		assertEquals("Notes", ads.ads[0].name);

		db.recordStat(ads.ads[0], "7");
		db.recordStat(ads.ads[0], "5");
		db.recordStat(ads.ads[0], "7");
		db.startStatsClickThread("1", "7");
		// The click is written on another thread, so the test polls until it lands.
		TestHost.waitFor(() -> db.getStatCounts("1")[1] == 1);
		assertArrayEquals(new int[] { 2, 1 }, db.getStatCounts("1"));
		// each count stays with its own type
		assertEquals("1,2,1,0,7|1,1,0,0,5", db.getStatsString());
	}
}
