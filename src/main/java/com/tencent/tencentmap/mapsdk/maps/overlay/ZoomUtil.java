package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.core.MapConstants;

/**
 * Scales and zoom levels: the maximum zoom level has scale 1, each level below halves it.
 */
public class ZoomUtil {

    public static int scaleToLevel(double scale) {
        return (int) Math.round(MapConstants.ZoomLimits.maxZoom + Math.log(scale) / Math.log(2));
    }
}
