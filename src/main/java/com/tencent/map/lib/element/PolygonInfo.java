package com.tencent.map.lib.element;

import android.graphics.Point;

/**
 * A polygon as the engine takes it: colours as {r, g, b, a}, points as (longitude E6, latitude E6).
 * id is -1 until the map has added it.
 */
public class PolygonInfo {
    public int id = -1;
    public int[] fillColor;
    public int[] strokeColor;
    public float strokeWidth;
    public int type;
    public int zIndex;
    public Point[] points;
}
