/*
 * Holds mutable degree values with no range check. toString prints both, e.g. "lat/lng:
 * (39.9,116.4)".
 */
package com.tencent.tencentmap.mapsdk.maps.model;

/**
 * A latitude and longitude in degrees.
 */
public class LatLng {
    public double latitude;
    public double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
