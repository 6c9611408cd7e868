/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): something the renderer draws.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

public interface Drawable {
}
