/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): an overlay made of overlays.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import java.util.ArrayList;
import java.util.List;

public class OverlayGroup extends Overlay {
    private final List<Overlay> children = new ArrayList<Overlay>();

    public void add(Overlay child) {
        children.add(child);
    }

    public int getCount() {
        return children.size();
    }

    public Overlay get(int index) {
        return children.get(index);
    }
}
