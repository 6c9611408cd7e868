package com.tencent.map.lib.util;

import com.tencent.map.lib.basemap.data.GeoPoint;

public class GeoUtils {

    /** The engine's (x, y) position, longitude and latitude in E6, as a GeoPoint. */
    public static GeoPoint toGeoPoint(int geoX, int geoY) {
        return new GeoPoint(geoY, geoX);
    }
}
