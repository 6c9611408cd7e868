/*
 * Layer holding a map context that release drops, with a class-wide atomic counter starting at 1.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.core.MapContext;

import java.util.concurrent.atomic.AtomicInteger;

public class ScopedLayer extends BaseLayer {
	
	/**
	 * A single static counter shared by all instances.
	 */
	private static AtomicInteger nextId = new AtomicInteger(1);
	private MapContext mapContext;

	public void release() {
		mapContext = null;
	}
}
