/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): the engine's background loader; it records its lifecycle.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import java.util.ArrayList;
import java.util.List;

public class BackgroundWorker {
    public final List<String> calls = new ArrayList<String>();

    public BackgroundWorker(MapRenderer renderer, EngineOptions options) {
    }

    public void onResume() {
        calls.add("onResume");
    }

    public void onPause() {
        calls.add("onPause");
    }

    public void onDestroy() {
        calls.add("onDestroy");
    }
}
