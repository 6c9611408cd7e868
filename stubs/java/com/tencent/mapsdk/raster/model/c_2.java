/*
 * Stand-in for the Tencent raster map SDK's LatLng (the SDK is not served; its callers use the
 * obfuscated name, so the stand-in keeps it).
 */
package com.tencent.mapsdk.raster.model;

public class c_2 {
    private final double latitude;
    private final double longitude;

    public c_2(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
