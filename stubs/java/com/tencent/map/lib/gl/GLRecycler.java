/*
 * Stand-in for the map engine's GL object recycler (the Tencent map engine and GL are not here):
 * counts recycles and releases.
 */
package com.tencent.map.lib.gl;

import javax.microedition.khronos.opengles.GL10;

public class GLRecycler {
    public int recycled;
    public int released;

    public GLRecycler(int capacity) {
    }

    public void recycle() {
        recycled++;
    }

    public void release(GL10 gl) {
        released++;
    }
}
