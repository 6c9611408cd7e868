package com.tencent.tencentmap.mapsdk.maps.model;

/**
 * Options of a map overlay.
 */
public class OverlayOptions {
}
