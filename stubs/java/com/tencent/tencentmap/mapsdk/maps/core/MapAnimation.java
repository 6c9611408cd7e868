/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): a frame animation the controller runs: its type and its current values.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

public abstract class MapAnimation {
    public final int type;
    public double[] values;

    public MapAnimation(int type, double[] values) {
        this.type = type;
        this.values = values;
    }

    public abstract boolean onFrame();

    public abstract void onCancel();
}
