/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): an overlay that draws itself with GL.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

public interface CustomDrawOverlay {
    void drawCustom(GLDrawContext drawContext, Projection projection);
}
