/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): the base of a shape overlay: colours, width, visibility, change flag, and the overlay callbacks (none does anything here).
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.graphics.Rect;

import javax.microedition.khronos.opengles.GL10;

public class BaseOverlay {
    protected boolean modified;
    protected boolean visible = true;
    protected int fillColor;
    protected int strokeColor;
    protected float strokeWidth;
    private int zIndex;

    public int getZIndex() {
        return zIndex;
    }

    public void onMapChange(MapConstants.MapChange change) {
    }

    public Rect getClipRect(Projection projection) {
        return new Rect();
    }

    public void redraw(GL10 gl) {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean onTap(float x, float y) {
        return false;
    }

    public void onDetach() {
    }

    public boolean onTouchEvent(Projection projection, float x, float y) {
        return false;
    }

    public void onPause() {
    }

    public void onUpdate(RenderState state, Projection projection) {
    }

    public void dispose() {
    }
}
