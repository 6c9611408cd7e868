package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.PointF;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngPair;
import com.tencent.tencentmap.mapsdk.maps.model.MapItem;

import java.util.List;

/**
 * A camera move: type 0 zoom in, 1 zoom out, 2 scroll by, 3 zoom to, 4 zoom by, 5 scale at a point,
 * 6 camera position, 7 move to, 8 point and zoom, 9 square bounds, 10 bounds and padding,
 * 11 bounds and four paddings, 12 rotate and tilt, 13 items; each reads its own fields.
 */
public class CameraParams {
    public int type;
    public float scrollX;
    public float scrollY;
    public float zoomLevel;
    public float zoomDelta;
    public float scaleAmount;
    public PointF scalePivot;
    public CameraPosition cameraPosition;
    public LatLng moveTarget;
    public LatLng target;
    public float targetZoom;
    public LatLngPair squareBounds;
    public int squarePadding;
    public LatLngPair bounds;
    public int padding;
    public int paddingLeft;
    public int paddingRight;
    public int paddingTop;
    public int paddingBottom;
    public List<MapItem> items;
    public float rotation;
    public float skew;

    public CameraParams(int type) {
        this.type = type;
    }
}
