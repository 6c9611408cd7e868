/*
 * Stand-in for the Tencent raster map SDK's marker (the SDK is not served): a() shows its info
 * window.
 */
package com.tencent.mapsdk.raster.model;

public class Marker {
    private final f options;

    public Marker(f options) {
        this.options = options;
    }

    public void a() {
    }

    public c_2 getPosition() {
        return options.position;
    }
}
