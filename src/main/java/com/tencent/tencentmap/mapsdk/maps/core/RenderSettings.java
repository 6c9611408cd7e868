package com.tencent.tencentmap.mapsdk.maps.core;

/**
 * Rendering settings: the map renders on request, not continuously.
 */
public class RenderSettings {

    public static boolean isContinuousRender() {
        return false;
    }
}
