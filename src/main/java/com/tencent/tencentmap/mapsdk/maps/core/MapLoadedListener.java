package com.tencent.tencentmap.mapsdk.maps.core;

/**
 * The map finished loading.
 */
public interface MapLoadedListener {
    void onMapLoaded();
}
