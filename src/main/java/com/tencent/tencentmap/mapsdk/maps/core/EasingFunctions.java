package com.tencent.tencentmap.mapsdk.maps.core;

/**
 * Easing of animated values.
 */
public class EasingFunctions {

    /** Ease-out: from start, by change, over duration; elapsed is the time so far. */
    public static double interpolate(long elapsed, float start, float change, long duration) {
        double t = (double) elapsed / duration;
        return -change * t * (t - 2) + start;
    }
}
