/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): turns touches into gestures for its listeners.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import java.util.ArrayList;
import java.util.List;

public class MapGestureDetector {
    public final List<GestureListener> listeners = new ArrayList<GestureListener>();
    public int resumed;

    /** A listener is held once, however often it is added. */
    public void addListener(GestureListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(GestureListener listener) {
        listeners.remove(listener);
    }

    public void onResume() {
        resumed++;
    }
}
