package com.tencent.tencentmap.mapsdk.maps.core;

import com.tencent.map.lib.basemap.data.GeoPoint;

/**
 * A tapped place of interest: its name and position.
 */
public class PoiTapInfo {
    public final String name;
    public final GeoPoint position;

    public PoiTapInfo(String name, GeoPoint position) {
        this.name = name;
        this.position = position;
    }
}
