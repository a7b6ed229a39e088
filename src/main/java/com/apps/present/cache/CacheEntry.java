/*
 * Identifies a cached image by its URL. equals and hashCode use the URL alone, so entries with
 * different timestamps match the same map key. The mutable timestamp only orders entries in
 * ImageCache's eviction queue.
 */
package com.apps.present.cache;

public class CacheEntry {
	private String url = "";
	private long timestamp = 0;

	public CacheEntry(final String url, final long timestamp) {
		super();
		this.url = url;
		this.timestamp = timestamp;
	}

	public String getUrl() {
		return url;
	}

	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		if (!(obj instanceof CacheEntry)) {
			return false;
		}
		CacheEntry cacheElement = (CacheEntry) obj;
		return url.equals(cacheElement.getUrl());
	}

	public int hashCode() {
		return url.hashCode();
	}
}
