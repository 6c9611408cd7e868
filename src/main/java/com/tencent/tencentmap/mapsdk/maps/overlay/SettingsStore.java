/*
 * Abstract store that can write a boolean under a key or remove a key.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public abstract class SettingsStore {
	
	SettingsStore() {
	}

	abstract void putBoolean(String key, boolean flag);

	abstract void remove(String key);
}
