package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * The map a location layer belongs to.
 */
public class MapAdapter {
}
