/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): an overlay on the map: it draws each frame and may take a tap.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

public abstract class Overlay {

    public boolean onTap(Projection projection, float x, float y) {
        return false;
    }

    public void draw(GLDrawContext drawContext, Projection projection) {
    }
}
