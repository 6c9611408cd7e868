package com.tencent.tencentmap.mapsdk.maps.core;

/**
 * A tap on a place of interest.
 */
public interface PoiTapListener {
    void onPoiTap(PoiTapInfo info);
}
