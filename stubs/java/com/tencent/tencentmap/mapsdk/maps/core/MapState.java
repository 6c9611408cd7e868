/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): the engine's draw state.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

public class MapState {
    public enum DrawMode {
        FIRST, SECOND, THIRD, FOURTH
    }

    public MapState(MapRenderer renderer) {
    }

    @Override
    public String toString() {
        return "MapState";
    }
}
