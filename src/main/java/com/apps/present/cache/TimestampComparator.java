package com.apps.present.cache;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders entries oldest first for ImageCache's eviction queue.
 */
class TimestampComparator implements Comparator, Serializable {

    final ImageCache cache;


    TimestampComparator(final ImageCache cache) {
        this.cache = cache;
    }

    public int compare(final Object obj1, final Object obj2) {
        return compareEntries((CacheEntry) obj1, (CacheEntry) obj2);
    }

    public int compareEntries(final CacheEntry entry1, final CacheEntry entry2) {
        // Negative when entry1 is older, so the oldest entry sits at the head.
        return Long.compare(entry1.getTimestamp(), entry2.getTimestamp());
    }

}
