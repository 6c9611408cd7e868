/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): the base of a tile layer: its context, its engine map and the providers it hands the engine.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.content.Context;

import com.tencent.map.lib.MapEngineCallbacks;

public class TileLayerBase {
    private final Context context;
    private final TileMap map = new TileMap();
    public MapEngineCallbacks engineCallbacks;
    public TileFetcher localFetcher;

    public TileLayerBase(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public TileMap getMap() {
        return map;
    }

    public void setProviders(MapEngineCallbacks callbacks, TileFetcher fetcher) {
        this.engineCallbacks = callbacks;
        this.localFetcher = fetcher;
    }
}
