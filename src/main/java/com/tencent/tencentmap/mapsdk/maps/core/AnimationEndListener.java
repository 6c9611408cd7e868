package com.tencent.tencentmap.mapsdk.maps.core;

/**
 * The end of a map move made by the map itself.
 */
public interface AnimationEndListener {
    void onStart();
    void onFinish();
    void onCancel();
}
