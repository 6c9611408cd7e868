/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): the engine map a tile layer sets up; it keeps its server URL.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

public class TileMap {
    public String serverUrl;

    public void setServerUrl(String url) {
        serverUrl = url;
    }
}
