package com.tencent.tencentmap.mapsdk.maps.core;

/**
 * Map constants.
 */
public class MapConstants {

    /** Zoom levels: the default and the maximum (the most detailed). */
    public static class ZoomLimits {
        public static final int defaultZoom = 20;
        public static final int maxZoom = 20;
    }

    /** How the map changed since the last frame. */
    public enum MapChange {
        NO_CHANGED, CHANGED
    }
}
