/*
 * Forwards tile loads and lifecycle calls to a TileRenderer, and keeps working after detach. It
 * also holds a main-thread Handler that passes a Bitmap from a message to a one-shot
 * BitmapCallback.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.tencentmap.mapsdk.maps.CameraRequest;
import com.tencent.tencentmap.mapsdk.maps.callback.AnimationCallback;
import com.tencent.tencentmap.mapsdk.maps.callback.BitmapCallback;

public class TileLayerProxy {
	private TileRenderer renderer;
	private BitmapCallback callback;
	private Handler handler;
	
	public TileLayerProxy(TileRenderer renderer) {
		this.callback = null;
		// Bound to the main looper, so handleMessage runs on the main thread whichever thread
		// posts.
		this.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message == null) {
					return;
				}
				// Only what 0 is handled, and message.obj must be a Bitmap or the cast fails.
				if (message.what == 0) {
					if (callback != null) {
						Bitmap bitmap = (Bitmap)message.obj;
						callback.onBitmapLoaded(bitmap);
					}
					// The callback is cleared after each what 0 message, so it fires at most once
					// per assignment.
					callback = null;
				}
			}
		};
		this.renderer = renderer;
	}

	public final int loadTile(CameraRequest request, long tileId, AnimationCallback callback) {
		if (this.renderer == null) {
			// Integer.MIN_VALUE marks the call as made with no renderer attached.
			return Integer.MIN_VALUE;
		} else {
			return renderer.loadTile(request, tileId, callback);
		}
	}

	public void detach() {
		if (renderer != null) {
			renderer = null;
		}
	}

	public void start() {
		if (this.renderer != null) {
			this.renderer.start();
		}
	}

	public void stop() {
		if (this.renderer != null) {
			this.renderer.stop();
		}
	}

	public void pause() {
		if (this.renderer != null) {
			this.renderer.pause();
		}
	}

	public void resume() {
		if (this.renderer != null) {
			this.renderer.resume();
		}
	}

	/**
	 * Destroys the renderer but keeps the reference; detach is the call that drops it.
	 */
	public void destroy() {
		if (this.renderer != null) {
			this.renderer.destroy();
		}
	}
}
