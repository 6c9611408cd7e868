/*
 * Every hook here changes no state, since the class has no fields, and returns false. A subclass
 * overrides only the gestures it handles, and any hook it leaves alone reports that gesture as
 * unconsumed.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.graphics.PointF;

/**
 * Receives the map's gestures from the gesture detector; each answers whether it consumed the
 * gesture (by default it does not).
 */
public abstract class GestureListener {

    public boolean onTwoFingerTap() {
        return false;
    }

    public boolean onTwoFingerVerticalMove(float distance) {
        return false;
    }

    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    /**
     * Gets both finger points plus the span before and after this step. The default ignores all
     * four.
     */
    public boolean onScale(PointF first, PointF second, double previousSpan, double currentSpan) {
        return false;
    }

    /**
     * The default ignores the points and the angle and consumes nothing.
     */
    public boolean onRotate(PointF first, PointF second, float angle) {
        return false;
    }

    public boolean onMultiTouchDown() {
        return false;
    }

    public boolean onSingleTap(float x, float y) {
        return false;
    }

    public boolean onTwoFingerUp() {
        return false;
    }

    public boolean onFling(float velocityX, float velocityY) {
        return false;
    }

    public boolean onScroll(float distanceX, float distanceY) {
        return false;
    }

    public boolean onLongPress(float x, float y) {
        return false;
    }

    public boolean onDoubleTapDown(float x, float y) {
        return false;
    }

    public boolean onDoubleTapMove(float x, float y) {
        return false;
    }

    public boolean onDoubleTapUp(float x, float y) {
        return false;
    }

    public boolean onDown(float x, float y) {
        return false;
    }

    public boolean onUp(float x, float y) {
        return false;
    }
}
