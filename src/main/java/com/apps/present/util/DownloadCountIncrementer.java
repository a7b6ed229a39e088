/*
 * Reuses ClickIncrementTask with its column field reassigned to down after the super constructor,
 * so the inherited logic updates the down counter.
 */
package com.apps.present.util;

/**
 * This background thread adds one to the download count for (adId, type), in
 * ClickIncrementTask's way.
 */
class DownloadCountIncrementer extends ClickIncrementTask {

	DownloadCountIncrementer(AdDatabase database, String adId, String type) {
		super(database, adId, type);
		this.column = "down";
	}
}
