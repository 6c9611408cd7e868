/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): an overlay backed by a native object (a negative id means none).
 */
package com.tencent.tencentmap.mapsdk.maps.core;

public interface NativeOverlay {
    int getNativeId();
}
