package com.tencent.tencentmap.mapsdk.maps.model;

/**
 * An item of a map overlay.
 */
public class OverlayItem {
}
