/*
 * Stand-in for the Tencent map engine's location marker overlay (the engine is not served): it
 * keeps whether it is shown and whether it was removed.
 */
package com.tencent.tencentmap.mapsdk.maps.model;

public class LocationOverlay {
    public boolean visible = true;
    public boolean removed;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        removed = true;
    }
}
