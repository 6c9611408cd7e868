/*
 * Each setter stores its argument in a package-private field and returns this, so calls chain. A
 * field never set keeps its Java default of false, 0 or null.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.graphics.Bitmap;

import com.tencent.map.lib.basemap.data.GeoPoint;

/**
 * How a text label is drawn: flat or upright, anchor, position, its font image and text colour.
 */
public class LabelOptions {
    boolean flat;
    float anchorU;
    float anchorV;
    GeoPoint position;
    String fontImageKey;
    Bitmap[] fontImages;
    int textColor;

    public LabelOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public LabelOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public LabelOptions position(GeoPoint position) {
        this.position = position;
        return this;
    }

    /**
     * The key and the array are stored together. The array is kept by reference, so later changes
     * to it show through.
     */
    public LabelOptions fontImage(String key, Bitmap[] images) {
        this.fontImageKey = key;
        this.fontImages = images;
        return this;
    }

    /**
     * textColor stays 0 unless this is called.
     */
    public LabelOptions textColor(int color) {
        this.textColor = color;
        return this;
    }
}
