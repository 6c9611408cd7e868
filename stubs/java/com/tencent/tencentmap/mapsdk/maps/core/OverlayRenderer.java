/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): fits the camera to a set of elements.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.graphics.Rect;

import com.tencent.map.lib.basemap.data.GeoPoint;

import java.util.List;

public interface OverlayRenderer {
    void render(List<Clickable> elements, Rect paddings, RenderCallback callback);

    interface RenderCallback {
        void onResult(float zoomLevel, GeoPoint center, double rotation);
    }
}
