/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): fetches a tile's bytes for the engine (null when there are none).
 */
package com.tencent.tencentmap.mapsdk.maps.core;

public interface TileFetcher {
    byte[] fetch(String url);
}
