package com.tencent.tencentmap.mapsdk.maps.core;

/**
 * A tap on an icon.
 */
public interface IconTapListener {
    void onIconTap();
}
