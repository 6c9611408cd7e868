/*
 * Each query returns a fixed answer that enables its gesture, except the all-disabled query, which
 * answers false; a subclass that overrides single methods changes only those gestures.
 */
package com.tencent.map.lib;

/**
 * Which gestures the map answers. All are on unless a subclass says otherwise.
 */
public class GestureSettings {

    /**
     * This is the one method whose default answer is false.
     */
    public boolean isAllGesturesDisabled() {
        return false;
    }

    public boolean isTwoFingerTapEnabled() {
        return true;
    }

    public boolean isTiltEnabled() {
        return true;
    }

    public boolean isZoomEnabled() {
        return true;
    }

    public boolean isScaleEnabled() {
        return true;
    }

    public boolean isRotateEnabled() {
        return true;
    }

    public boolean isTapEnabled() {
        return true;
    }

    public boolean isScrollEnabled() {
        return true;
    }

    public boolean isFlingEnabled() {
        return true;
    }
}
