package com.tencent.tencentmap.mapsdk.maps.core;

/**
 * The map's event listener of a tile layer.
 */
public interface MapListener extends com.tencent.map.lib.MapEventListener {
}
