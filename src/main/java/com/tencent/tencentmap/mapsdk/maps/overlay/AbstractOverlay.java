/*
 * Abstract base for overlays whose package-private constructor limits subclasses to this package.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public abstract class AbstractOverlay {
	
	AbstractOverlay() {
	}
}
