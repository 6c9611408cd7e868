/*
 * Stand-in for the Tencent raster map SDK's marker icon (the SDK is not served).
 */
package com.tencent.mapsdk.raster.model;

public class BitmapDescriptor {
}
