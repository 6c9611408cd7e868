/*
 * Stand-in for the map engine's overlay and label renderer (the Tencent map engine is not
 * served): it keeps the drawables added to it and the label-to-overlay bindings, and projects
 * with its projection.
 */
package com.tencent.map.lib;

import com.tencent.tencentmap.mapsdk.maps.core.Drawable;
import com.tencent.tencentmap.mapsdk.maps.core.MapProjection;
import com.tencent.tencentmap.mapsdk.maps.core.Projection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapRenderer {
    public final List<Drawable> drawables = new ArrayList<Drawable>();
    public final Map<Integer, Integer> labelBindings = new HashMap<Integer, Integer>();
    private final Projection projection = new MapProjection(null, null);

    public void addOverlay(Drawable drawable) {
        drawables.add(drawable);
    }

    public void removeOverlay(Drawable drawable) {
        drawables.remove(drawable);
    }

    public Projection getProjection() {
        return projection;
    }

    public void bindLabelToOverlay(int labelId, int overlayId) {
        labelBindings.put(labelId, overlayId);
    }
}
