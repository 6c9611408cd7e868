/*
 * Stand-in for the Tencent raster map SDK's map (obfuscated name kept, as its callers use it; the
 * map engine is not here): it keeps the centre, the zoom level and the markers it is given.
 */
package com.tencent.tencentmap.mapsdk.map;

import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.c_2;
import com.tencent.mapsdk.raster.model.f;

import java.util.ArrayList;
import java.util.List;

public class g {
    private c_2 center;
    private int zoom;
    private final List<Marker> markers = new ArrayList<Marker>();

    /** Centres the map. */
    public void a(c_2 center) {
        this.center = center;
    }

    /** Sets the zoom level. */
    public void a(int zoom) {
        this.zoom = zoom;
    }

    /** Adds a marker. */
    public Marker a(f options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public c_2 getCenter() {
        return center;
    }

    public int getZoom() {
        return zoom;
    }

    public List<Marker> getMarkers() {
        return markers;
    }
}
