/*
 * Pairs a polygon's vertex list with its label property. Both are stored as given, so later
 * changes made through the caller's list show through getPoints().
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import com.tencent.map.lib.basemap.data.GeoPoint;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonLabelProperty;

import java.util.List;

/**
 * A labelled polygon: its vertices and its label.
 */
public class PolygonLabelOptions {
    private final List<GeoPoint> points;
    private final PolygonLabelProperty labelProperty;

    public PolygonLabelOptions(List<GeoPoint> points, PolygonLabelProperty labelProperty) {
        this.points = points;
        this.labelProperty = labelProperty;
    }

    public List<GeoPoint> getPoints() {
        return points;
    }

    /**
     * Returns the same object passed to the constructor, or null if null was passed.
     */
    public PolygonLabelProperty getPolyLabelProp() {
        return labelProperty;
    }
}
