package com.tencent.tencentmap.mapsdk.maps.core;

/**
 * A tap on nothing.
 */
public interface BlankTapListener {
    void onBlankTap();
}
