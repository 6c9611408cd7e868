/*
 * Stand-in for the Tencent raster map SDK's marker options (obfuscated name kept, as its callers
 * use it): position, title, anchor, icon, draggable.
 */
package com.tencent.mapsdk.raster.model;

public class f {
    c_2 position;
    String title;
    float anchorU = 0.5f;
    float anchorV = 1f;
    BitmapDescriptor icon;
    boolean draggable;

    public f a(c_2 position) {
        this.position = position;
        return this;
    }

    public f a(String title) {
        this.title = title;
        return this;
    }

    public f a(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public f a(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public f a(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
