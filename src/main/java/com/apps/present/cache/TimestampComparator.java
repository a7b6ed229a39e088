/*
 * Orders cache entries by ascending timestamp for ImageCache's priority queue, so the entry with
 * the oldest stamp sits at the head and is evicted first.
 */
package com.apps.present.cache;

import java.io.Serializable;
import java.util.Comparator;

class TimestampComparator implements Comparator<CacheEntry>, Serializable {

    final ImageCache cache;


    TimestampComparator(final ImageCache cache) {
        this.cache = cache;
    }

    public int compare(final CacheEntry obj1, final CacheEntry obj2) {
        return compareEntries(obj1, obj2);
    }

    public int compareEntries(final CacheEntry entry1, final CacheEntry entry2) {
        return Long.compare(entry1.getTimestamp(), entry2.getTimestamp());
    }

}
