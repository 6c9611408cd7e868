/*
 * Abstract location source with a start call (isStarted), stop, a current-location query and an
 * active check. LocationProviderProxy drives it.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.location.Location;

public abstract class LocationProvider {
	
	LocationProvider() {
	}

	abstract boolean isStarted();

	abstract void stop();

	abstract Location getLocation();

	abstract boolean isActive();
}
