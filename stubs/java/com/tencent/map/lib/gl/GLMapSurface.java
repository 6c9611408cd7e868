/*
 * Stand-in for the map engine's GL surface (the Tencent map engine is not served): only its
 * listener types are used.
 */
package com.tencent.map.lib.gl;

public class GLMapSurface {
    public interface RenderListener {
    }

    public interface FrameListener {
    }

    public interface SurfaceListener {
    }
}
