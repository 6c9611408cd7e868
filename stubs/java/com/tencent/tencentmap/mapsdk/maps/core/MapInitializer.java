/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): starts the engine map of a tile layer.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.content.Context;

public class MapInitializer {
    public final TileMap map;
    public boolean started;

    private MapInitializer(TileMap map) {
        this.map = map;
    }

    public static MapInitializer init(Context context, TileMap map) {
        return new MapInitializer(map);
    }

    public void start() {
        started = true;
    }
}
