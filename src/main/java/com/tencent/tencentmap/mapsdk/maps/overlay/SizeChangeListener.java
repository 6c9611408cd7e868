/*
 * Callback receiving the new width and height after a size change.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public interface SizeChangeListener {
	
	public abstract void onSizeChanged(int width, int height);
}
