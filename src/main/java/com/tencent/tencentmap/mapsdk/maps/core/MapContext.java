package com.tencent.tencentmap.mapsdk.maps.core;

import android.graphics.Rect;

/**
 * What the map's parts reach the map through: its controller, gesture detector, tap dispatcher,
 * projection, state, engine, view bounds and screen density.
 */
public interface MapContext {
    MapController getMapController();

    MapGestureDetector getGestureDetector();

    TouchDispatcher getTouchDispatcher();

    Projection getProjection();

    MapState getMapState();

    NativeMapEngine getEngine();

    Rect getViewBounds();

    float getDensity();
}
