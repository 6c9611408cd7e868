/*
 * Forwards keyed reads and writes to a KeyValueStore until release drops the store. After that,
 * writes do nothing, and reads return null for LatLng and feature lists and false for booleans.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.core.Clickable;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.util.List;

public class SettingsProxy {
	
	private KeyValueStore store;
	
	public SettingsProxy(KeyValueStore store) {
		this.store = store;
	}

	public void release() {
		if (store != null) {
			store = null;
		}
	}

	public final void remove(String key) {
		if (store != null) {
			store.remove(key);
		}
	}

	public final void putLatLng(String key, LatLng latlng) {
		if (store != null) {
			store.putLatLng(key, latlng);
		}
	}

	public final void putBoolean(String key, boolean flag) {
		if (store != null) {
			store.putBoolean(key, flag);
		}
	}

	public final LatLng getLatLng(String key) {
		return store != null ? store.getLatLng(key) : null;
	}

	/**
	 * A released proxy gives false, which cannot be told apart from a stored false.
	 */
	public final boolean getBoolean(String key) {
		return store != null ? store.getBoolean(key) : false;
	}

	public List<Clickable> getFeatures(String key) {
		return store != null ? store.getFeatures(key) : null;
	}
}
