/*
 * Stand-in for the Tencent raster map SDK's icon factory (obfuscated name kept, as its callers use
 * it): a() is the default marker icon.
 */
package com.tencent.mapsdk.raster.model;

public class b_2 {
    private static final BitmapDescriptor DEFAULT_MARKER = new BitmapDescriptor();

    public static BitmapDescriptor a() {
        return DEFAULT_MARKER;
    }
}
