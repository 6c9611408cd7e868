/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): the engine's resource loader; it records its load brackets.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.content.Context;

import com.tencent.map.lib.MapDataSource;

import java.util.ArrayList;
import java.util.List;

public class ResourceLoader {
    public final List<String> calls = new ArrayList<String>();

    public ResourceLoader(Context context, MapRenderer renderer, EnginePaths paths, MapDataSource dataSource) {
    }

    public void beginLoad() {
        calls.add("beginLoad");
    }

    public void endLoad() {
        calls.add("endLoad");
    }
}
