/*
 * Abstract renderer that loads a tile for a camera request and tile id with an animation callback.
 * It also has start, stop, pause, resume and destroy lifecycle calls, and its package-private
 * constructor keeps subclasses inside this package.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.CameraRequest;
import com.tencent.tencentmap.mapsdk.maps.callback.AnimationCallback;

public abstract class TileRenderer {
	
	TileRenderer() {
	}

	abstract int loadTile(CameraRequest camerarequest, long tileId, AnimationCallback animationcallback);

	abstract void start();

	abstract void stop();

	abstract void pause();

	abstract void resume();

	abstract void destroy();
}
