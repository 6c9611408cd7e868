package com.tencent.tencentmap.mapsdk.maps.listener;

/**
 * The end of an animation: it finished or was cancelled.
 */
public interface AnimationCallback {
    void onFinish();

    void onCancel();
}
