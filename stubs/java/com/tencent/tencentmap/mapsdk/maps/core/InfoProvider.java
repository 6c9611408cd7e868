/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): the folders a tile layer tells the engine.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

public interface InfoProvider {
    String getCacheDir();

    String getDataDir();

    String getLogDir();

    String getTempDir();
}
