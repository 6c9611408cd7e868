package com.tencent.tencentmap.mapsdk.maps.core;

/**
 * The camera moved; value is the new scale.
 */
public interface CameraChangeListener {
    void onCameraChanged(double value);
}
