/*
 * Map event listener holding a map context, an overlay item, a ready flag and a Handler.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.os.Handler;

import com.tencent.tencentmap.mapsdk.maps.core.MapEventListener;
import com.tencent.tencentmap.mapsdk.maps.core.MapContext;
import com.tencent.tencentmap.mapsdk.maps.model.OverlayItem;

public class RenderHandler implements MapEventListener {
	
	private MapContext mapContext;
	OverlayItem item;
	private boolean ready;
	private Handler handler;
	
	public RenderHandler(MapContext mapContext) {
		ready = false;
		item = null;
		this.mapContext = mapContext;
		// The no-argument Handler binds to the looper of the constructing thread, so construction
		// on a thread without a looper throws.
		handler = new Handler();
	}

	@Override
	public void onMapEvent() {
	}
}
