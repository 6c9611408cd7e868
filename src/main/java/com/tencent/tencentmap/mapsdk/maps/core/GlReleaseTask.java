/*
 * GL-thread task releasing the renderer's recycled GL resources through its GLRecycler, skipped
 * when the renderer has no engine.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import javax.microedition.khronos.opengles.GL10;

class GlReleaseTask implements MapRenderer.GlTask {
    MapRenderer renderer;

    @Override
    public void run(GL10 gl) {
        if (renderer.engine != null) {
            renderer.glRecycler.release(gl);
        }
    }
}
