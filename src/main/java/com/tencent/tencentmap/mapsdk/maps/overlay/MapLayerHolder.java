package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Has no fields or methods, so it holds no state.
 */
public class MapLayerHolder {
}
