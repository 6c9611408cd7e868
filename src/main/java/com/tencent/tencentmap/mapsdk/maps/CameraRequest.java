package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.overlay.CameraParams;

/**
 * A camera move to make, described by its parameters.
 */
public class CameraRequest {
    private final CameraParams params;

    public CameraRequest(CameraParams params) {
        this.params = params;
    }

    public CameraParams getParams() {
        return params;
    }
}
