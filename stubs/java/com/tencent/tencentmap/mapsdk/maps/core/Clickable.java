/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): an element a tap can reach.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.graphics.Rect;

public interface Clickable {
    /** Its bounds in E6 degrees (longitude as x, latitude as y), or null. */
    Rect getBounds();
}
