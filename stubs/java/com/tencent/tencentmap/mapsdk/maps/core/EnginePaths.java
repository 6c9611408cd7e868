/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): the folders the native engine loads its base data, map data and config from.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

public class EnginePaths {
    private final String basePath;
    private final String mapPath;
    private final String configPath;

    public EnginePaths(String basePath, String mapPath, String configPath) {
        this.basePath = basePath;
        this.mapPath = mapPath;
        this.configPath = configPath;
    }

    public String getBasePath() {
        return basePath;
    }

    public String getMapPath() {
        return mapPath;
    }

    public String getConfigPath() {
        return configPath;
    }
}
