/*
 * Stand-in for the Tencent map engine's tile renderer (the engine is not served), in the package
 * its package-private members require: it records what it is told and numbers the tile loads it
 * is asked for.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.CameraRequest;
import com.tencent.tencentmap.mapsdk.maps.callback.AnimationCallback;

import java.util.ArrayList;
import java.util.List;

public class EngineTileRenderer extends TileRenderer {
    public final List<String> calls = new ArrayList<String>();
    private int loads;

    @Override
    int loadTile(CameraRequest request, long tileId, AnimationCallback callback) {
        calls.add("loadTile " + tileId);
        return ++loads;
    }

    @Override
    void start() {
        calls.add("start");
    }

    @Override
    void stop() {
        calls.add("stop");
    }

    @Override
    void pause() {
        calls.add("pause");
    }

    @Override
    void resume() {
        calls.add("resume");
    }

    @Override
    void destroy() {
        calls.add("destroy");
    }
}
