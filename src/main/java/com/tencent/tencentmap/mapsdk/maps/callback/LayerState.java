package com.tencent.tencentmap.mapsdk.maps.callback;

/**
 * State of a map layer.
 */
public class LayerState {
}
