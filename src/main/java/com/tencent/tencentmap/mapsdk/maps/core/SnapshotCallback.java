package com.tencent.tencentmap.mapsdk.maps.core;

/**
 * A picture of the map is ready.
 */
public interface SnapshotCallback {
    void onSnapshotReady(android.graphics.Bitmap bitmap, Overlay overlay);
}
