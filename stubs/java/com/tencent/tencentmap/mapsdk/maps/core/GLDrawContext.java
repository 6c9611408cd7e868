/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): the GL draw context of a frame; it records present and flush.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import com.tencent.map.lib.gl.GLRecycler;

import java.util.ArrayList;
import java.util.List;

public class GLDrawContext {
    public final List<String> calls = new ArrayList<String>();

    public GLDrawContext(MapRenderer renderer, GLRecycler recycler, NativeMapEngine engine) {
    }

    public void present() {
        calls.add("present");
    }

    public void flush() {
        calls.add("flush");
    }
}
