/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): the base of a frame animation: its event type, one step a frame, cancel.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

public abstract class Animator {
    public int type;
    private boolean cancelled;

    public Animator(int type, Object owner) {
        this.type = type;
    }

    protected abstract boolean step();

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
