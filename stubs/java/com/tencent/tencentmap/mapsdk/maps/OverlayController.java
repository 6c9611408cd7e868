/*
 * Stand-in for the Tencent map engine's overlay controller (the engine is not served): it keeps
 * the listener it is given.
 */
package com.tencent.tencentmap.mapsdk.maps;

public class OverlayController {
    public OverlayListener listener;

    public void setListener(OverlayListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    public interface OverlayListener {
    }
}
