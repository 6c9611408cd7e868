package com.tencent.tencentmap.mapsdk.maps.model;

/**
 * A bounding box by its south-west and north-east corners.
 */
public class LatLngPair {
    public LatLng southwest;
    public LatLng northeast;

    public LatLngPair(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
