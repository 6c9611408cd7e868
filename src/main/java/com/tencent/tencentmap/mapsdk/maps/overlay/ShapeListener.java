/*
 * Public listener interface declaring no methods.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

public interface ShapeListener {
}
