/*
 * Callback for a tap on an overlay, given whether an item was hit and the tapped geo point.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.map.lib.basemap.data.GeoPoint;
import com.tencent.tencentmap.mapsdk.maps.core.BaseOverlay;

public interface GeoPointListener {
	boolean onTap(BaseOverlay overlay, boolean tappedItem, GeoPoint point);
}
