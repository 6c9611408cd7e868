/*
 * Holds a map container and layer helper, and starts with no tile layer and the enabled flag off.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public final class LayerManager {
	
	private LayerHelper helper;
	private TileLayerProxy tileLayer;
	private MapContainer container;
	private boolean enabled;
	
	public LayerManager(MapContainer container, LayerHelper helper) {
		this.tileLayer = null;
		this.enabled = false;
		this.container = container;
		this.helper = helper;
	}
}
