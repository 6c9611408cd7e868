package com.tencent.tencentmap.mapsdk.maps.model;

/**
 * Where the camera looks: target, zoom, rotation and tilt (a negative tilt keeps the current one).
 */
public class CameraPosition {
    public LatLng target;
    public float zoom;
    public float rotation;
    public float tilt;

    public CameraPosition(LatLng target, float zoom, float rotation, float tilt) {
        this.target = target;
        this.zoom = zoom;
        this.rotation = rotation;
        this.tilt = tilt;
    }
}
