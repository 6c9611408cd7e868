package com.tencent.tencentmap.mapsdk.maps.core;

/**
 * An event of the map.
 */
public interface MapEventListener {
    void onMapEvent();
}
