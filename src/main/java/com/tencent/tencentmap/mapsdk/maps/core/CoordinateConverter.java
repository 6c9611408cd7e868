package com.tencent.tencentmap.mapsdk.maps.core;

import com.tencent.map.lib.basemap.data.GeoPoint;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.overlay.ObjectPool;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between degrees and E6 positions, and the map's shared settings.
 */
public class CoordinateConverter {
    /** Whether the raster base map covers the world (from the remote config). */
    public static boolean rasterBaseMapWorld;
    public static ObjectPool objectPool;

    /** The resource cache key of the map's remote config. */
    public static String getConfigKey() {
        return "mapsdk_config";
    }

    public static GeoPoint toGeoPoint(LatLng latLng) {
        return latLng == null ? null : new GeoPoint((int) (latLng.latitude * 1E6), (int) (latLng.longitude * 1E6));
    }

    public static List<LatLng> toLatLngList(List<GeoPoint> points) {
        List<LatLng> latLngs = new ArrayList<LatLng>(points.size());
        for (GeoPoint point : points) {
            latLngs.add(new LatLng(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6));
        }
        return latLngs;
    }

    /** The query suffix that names the app screen a resource request comes from. */
    public static String getSuffix(String contextName) {
        return "&ctx=" + contextName;
    }
}
