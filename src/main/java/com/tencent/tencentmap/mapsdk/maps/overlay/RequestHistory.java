package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.LinkedHashSet;
import java.util.Iterator;

/**
 * The resource URLs lately served (the last 100): one of them is not served again.
 */
public class RequestHistory {
    private static final int SIZE = 100;
    private final LinkedHashSet<String> served = new LinkedHashSet<String>();

    public synchronized boolean isAllowed(String url) {
        return !served.contains(url);
    }

    public synchronized void record(String url) {
        served.add(url);
        if (served.size() > SIZE) {
            Iterator<String> oldest = served.iterator();
            oldest.next();
            oldest.remove();
        }
    }
}
