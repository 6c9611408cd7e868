/*
 * Abstract keyed store holding booleans and LatLng values, with key removal and a lookup for
 * clickable feature lists. SettingsProxy forwards all its calls here, and the package-private
 * constructor keeps implementations inside this package.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.core.Clickable;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.util.List;

public abstract class KeyValueStore {
	
	KeyValueStore() {
	}

	abstract void putBoolean(String key, boolean flag);

	abstract void putLatLng(String key, LatLng latLng);

	abstract void remove(String key);

	abstract boolean getBoolean(String key);

	abstract LatLng getLatLng(String key);

	abstract List<Clickable> getFeatures(String key);
}
