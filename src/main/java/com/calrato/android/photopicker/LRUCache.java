/*
 * Wraps a LinkedHashMap in access order whose eviction hook runs after every put. Both methods
 * lock the cache instance, and get needs the lock too, because in access order a read reorders the
 * map.
 */
package com.calrato.android.photopicker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most maxEntries entries that drops the least recently used one when full. Unlike
 * android.support.v4.util.LruCache it takes a null key (and a null value).
 */
public class LRUCache<K, V> {

    private final LinkedHashMap<K, V> map;

    public LRUCache(final int maxEntries) {
        // access order: get() and put() move an entry to the most recently used end
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // With maxEntries 2, the sequence put a, put b, get a, put c evicts b, the least
                // recently used entry.
                return size() > maxEntries;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }
}
