/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): map positions to screen positions.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import com.tencent.map.lib.basemap.data.DoublePoint;
import com.tencent.map.lib.basemap.data.GeoPoint;

public interface Projection {
    DoublePoint toScreenLocation(GeoPoint point);
}
