package com.tencent.tencentmap.mapsdk.maps.callback;

/**
 * Callback of a tile layer's load request.
 */
public interface AnimationCallback {
}
