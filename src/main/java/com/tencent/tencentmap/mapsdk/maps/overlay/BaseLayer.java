/*
 * Empty abstract layer type, extended by ScopedLayer and held by LayerHolder.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

abstract class BaseLayer {
}
