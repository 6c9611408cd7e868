/*
 * Holds a single BaseLayer reference that release drops.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public class LayerHolder {

	private BaseLayer layer;

	public void release() {
		if (layer != null)
			layer = null;
	}
}
