package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Helper a layer manager keeps for its layers.
 */
public class LayerHelper {
}
