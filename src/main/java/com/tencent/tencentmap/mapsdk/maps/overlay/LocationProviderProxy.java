/*
 * Forwards start, stop, location and active queries to a LocationProvider, and stays callable
 * after detach. Once the provider is dropped, calls do nothing, getLocation gives null and
 * isActive gives false.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.location.Location;

public class LocationProviderProxy {
	
	LocationProvider provider;
	
	public LocationProviderProxy(LocationProvider provider) {
		this.provider = provider;
	}

	public void detach() {
		if (provider != null) {
			provider = null;
		}
	}

	public final Location getLocation() {
		return provider != null ? provider.getLocation() : null;
	}

	/**
	 * Starting is done through isStarted, and its boolean result is ignored.
	 */
	public void start() {
		if (provider != null) {
			provider.isStarted();
		}
	}

	public void stop() {
		if (provider != null) {
			provider.stop();
		}
	}

	public boolean isActive() {
		return provider != null ? provider.isActive() : false;
	}
}
