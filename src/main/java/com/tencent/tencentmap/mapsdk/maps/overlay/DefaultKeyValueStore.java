package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.core.Clickable;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map's settings kept in memory: flags, positions and feature lists by key. A missing flag
 * reads false, a missing position or list null.
 */
public class DefaultKeyValueStore extends KeyValueStore {
    private final Map<String, Object> values = new HashMap<String, Object>();

    /** Stores the features found under a key. */
    public synchronized void putFeatures(String key, List<Clickable> features) {
        values.put(key, features);
    }

    @Override
    synchronized void putBoolean(String key, boolean flag) {
        values.put(key, flag);
    }

    @Override
    synchronized void putLatLng(String key, LatLng latLng) {
        values.put(key, latLng);
    }

    @Override
    synchronized void remove(String key) {
        values.remove(key);
    }

    @Override
    synchronized boolean getBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    @Override
    synchronized LatLng getLatLng(String key) {
        Object value = values.get(key);
        return value instanceof LatLng ? (LatLng) value : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    synchronized List<Clickable> getFeatures(String key) {
        Object value = values.get(key);
        return value instanceof List ? (List<Clickable>) value : null;
    }
}
