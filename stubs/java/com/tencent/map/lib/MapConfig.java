/*
 * Stand-in for the map engine's configuration (the Tencent map engine is not served): the engine
 * options, log options, engine folders and data source a renderer is started with.
 */
package com.tencent.map.lib;

import com.tencent.tencentmap.mapsdk.maps.core.EngineOptions;
import com.tencent.tencentmap.mapsdk.maps.core.EnginePaths;

public class MapConfig {
    private final EngineOptions engineOptions = new EngineOptions();
    private final LogOptions logOptions;
    private final EnginePaths enginePaths;
    private final MapDataSource dataSource = new MapDataSource();

    public MapConfig(EnginePaths enginePaths, LogOptions logOptions) {
        this.enginePaths = enginePaths;
        this.logOptions = logOptions;
    }

    public EngineOptions getEngineOptions() {
        return engineOptions;
    }

    public LogOptions getLogOptions() {
        return logOptions;
    }

    public EnginePaths getEnginePaths() {
        return enginePaths;
    }

    public MapDataSource getDataSource() {
        return dataSource;
    }
}
