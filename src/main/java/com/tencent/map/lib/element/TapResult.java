package com.tencent.map.lib.element;

/**
 * What the engine found under a tap: type 1 a place of interest (name, geoX/geoY its position as
 * longitude and latitude E6), 3 an element, 6 an icon, 7 a label (labelId, labelIndex).
 */
public class TapResult {
    public int type;
    public String name;
    public int geoX;
    public int geoY;
    public int labelId;
    public int labelIndex;
}
