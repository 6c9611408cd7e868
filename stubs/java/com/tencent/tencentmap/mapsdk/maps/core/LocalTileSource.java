/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): tiles shipped with the app; this device has none.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

public class LocalTileSource {
    private static final LocalTileSource INSTANCE = new LocalTileSource();

    public static LocalTileSource getInstance() {
        return INSTANCE;
    }

    public byte[] fetch(String url) {
        return null;
    }
}
