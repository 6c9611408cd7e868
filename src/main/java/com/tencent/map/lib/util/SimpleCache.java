package com.tencent.map.lib.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A small map of values by key.
 */
public class SimpleCache<K, V> {
    private final Map<K, V> values = new HashMap<K, V>();

    public synchronized void put(K key, V value) {
        values.put(key, value);
    }

    public synchronized V get(K key) {
        return values.get(key);
    }
}
