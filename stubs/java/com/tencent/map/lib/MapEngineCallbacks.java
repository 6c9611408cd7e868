/*
 * Stand-in for the map engine's provider interface (the Tencent map engine is not served): what a
 * tile layer hands the engine.
 */
package com.tencent.map.lib;

import com.tencent.tencentmap.mapsdk.maps.core.InfoProvider;
import com.tencent.tencentmap.mapsdk.maps.core.TileFetcher;

public interface MapEngineCallbacks {
    InfoProvider getInfoProvider();

    TileFetcher getTileFetcher();

    MapEventListener getMapListener();

    MapExtension getExtension();
}
