package com.tencent.tencentmap.mapsdk.maps.core;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

/**
 * Plane geometry on latitude and longitude: distances are in degrees.
 */
public class GeoUtil {

    public static double distance(LatLng a, LatLng b) {
        return Math.hypot(a.latitude - b.latitude, a.longitude - b.longitude);
    }

    /** The point of segment a-b nearest to p. */
    public static LatLng perpendicularFoot(LatLng p, LatLng a, LatLng b) {
        double dx = b.longitude - a.longitude;
        double dy = b.latitude - a.latitude;
        double length2 = dx * dx + dy * dy;
        double t = length2 == 0 ? 0 : ((p.longitude - a.longitude) * dx + (p.latitude - a.latitude) * dy) / length2;
        t = Math.max(0, Math.min(1, t));
        return new LatLng(a.latitude + t * dy, a.longitude + t * dx);
    }

    public static double distanceToSegment(LatLng p, LatLng a, LatLng b) {
        return distance(p, perpendicularFoot(p, a, b));
    }

    /** The point d millionths of a degree from "from" toward "to". */
    public static LatLng offsetAlongLine(LatLng from, LatLng to, int d) {
        double length = distance(from, to);
        if (length == 0) {
            return new LatLng(from.latitude, from.longitude);
        }
        double f = d / 1E6 / length;
        return new LatLng(from.latitude + (to.latitude - from.latitude) * f, from.longitude + (to.longitude - from.longitude) * f);
    }

    /** Whether the circle around c with radius r reaches segment a-b. */
    public static boolean circleIntersectsSegment(LatLng c, double r, LatLng a, LatLng b) {
        return distanceToSegment(c, a, b) <= r + 1E-12;
    }
}
