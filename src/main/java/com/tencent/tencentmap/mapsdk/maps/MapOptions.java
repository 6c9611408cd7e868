package com.tencent.tencentmap.mapsdk.maps;

/**
 * Options of a map: the folders for its cache and its data (null for the app's own).
 */
public class MapOptions {
    private final String cacheRoot;
    private final String dataRoot;

    public MapOptions(String cacheRoot, String dataRoot) {
        this.cacheRoot = cacheRoot;
        this.dataRoot = dataRoot;
    }

    public String getCacheRoot() {
        return cacheRoot;
    }

    public String getDataRoot() {
        return dataRoot;
    }
}
