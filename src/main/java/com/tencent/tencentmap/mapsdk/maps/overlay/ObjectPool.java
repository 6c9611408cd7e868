package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * A pool of reusable objects, up to its capacity.
 */
public class ObjectPool {
    private final int capacity;
    private final List<Object> objects;

    public ObjectPool(int capacity) {
        this.capacity = capacity;
        this.objects = new ArrayList<Object>(capacity);
    }

    public synchronized void clear() {
        objects.clear();
    }
}
