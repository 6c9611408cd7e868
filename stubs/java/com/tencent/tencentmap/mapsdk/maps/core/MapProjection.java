/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): a plain projection, one screen pixel per thousandth of a degree, north up.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import com.tencent.map.lib.basemap.data.DoublePoint;
import com.tencent.map.lib.basemap.data.GeoPoint;

public class MapProjection implements Projection {

    public MapProjection(MapState state, MapRenderer renderer) {
    }

    @Override
    public DoublePoint toScreenLocation(GeoPoint point) {
        return new DoublePoint(point.getLongitudeE6() / 1000.0, -point.getLatitudeE6() / 1000.0);
    }
}
