/*
 * Declares an overlay that draws itself with OpenGL, answers hit tests, reports readiness and
 * resets.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import javax.microedition.khronos.opengles.GL10;

public interface GlOverlay {
    void draw(GL10 gl10);

    boolean hitTest(float x, float y);

    boolean isReady();

    void reset();
}
