/*
 * Location provider that shows a location overlay and an accuracy circle and hooks a listener into
 * an overlay controller. isStarted serves as the start call and stop as its reverse, and the two
 * flip the started flag that isActive reports. stop also removes the overlays, so after a stop
 * there is nothing to show again until new overlays are assigned.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Color;
import android.location.Location;

import com.tencent.tencentmap.mapsdk.maps.OverlayController;
import com.tencent.tencentmap.mapsdk.maps.OverlayController.OverlayListener;
import com.tencent.tencentmap.mapsdk.maps.callback.LayerState;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOverlay;
import com.tencent.tencentmap.mapsdk.maps.model.LocationOverlay;
import com.tencent.tencentmap.mapsdk.maps.model.OverlayOptions;

public class LocationLayer extends LocationProvider {
	
	private SettingsProxy settings;
	private MapAdapter adapter;
	private TileLayerProxy tileLayer;
	private OverlayListener listener;
	private OverlayController controller;
	private boolean started;
	private LocationOverlay tileOverlay;
	private CircleOverlay circleOverlay;
	private LayerState state;
	private OverlayOptions options;
	private int color;
	private Location location;
	
	public LocationLayer(SettingsProxy settings, MapAdapter adapter, TileLayerProxy tileLayer) {
		this.controller = null;
		this.started = false;
		this.tileOverlay = null;
		this.circleOverlay = null;
		this.state = null;
		this.options = new OverlayOptions();
		// Translucent fill: alpha 0x66 is 102 of 255, about 40 percent opacity.
		this.color = Color.argb(0x66, 0, 0xa3, 0xff);
		this.location = null;
		this.settings = settings;
		this.adapter = adapter;
		this.tileLayer = tileLayer;
		this.listener = createListener();
	}

	private OverlayListener createListener() {
		return new OverlayListener() {
		};
	}

	/**
	 * Stops first so the overlays are removed and the listener is cleared before the collaborators
	 * are dropped.
	 */
	public void destroy() {
		stop();
		settings = null;
		adapter = null;
		tileLayer = null;
	}

	@Override
	boolean isStarted() {
		if (!started) {
			started = true;
			if (listener == null) {
				listener = createListener();
			}
			if (tileOverlay != null) {
				tileOverlay.setVisible(true);
			}
			if (circleOverlay != null) {
				circleOverlay.setVisible(true);
			}
			if (controller != null) {
				controller.setListener(listener);
			}
		}
		return true;
	}

	@Override
	void stop() {
		if (tileOverlay != null) {
			tileOverlay.setVisible(false);
			tileOverlay.remove();
			tileOverlay = null;
		}
		if (circleOverlay != null) {
			circleOverlay.setVisible(false);
			circleOverlay.remove();
			circleOverlay = null;
		}
		if (started) {
			started = false;
			listener = null;
			if (controller != null) {
				controller.clearListener();
			}
		}
	}

	@Override
	Location getLocation() {
		if (location == null) {
			return null;
		} else {
			return new Location(location);
		}
	}

	@Override
	boolean isActive() {
		return started;
	}
}
