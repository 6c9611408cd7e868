/*
 * Stand-in for the Tencent map engine's map view (the engine, GL and native code are not
 * served): a plain surface that holds the map (its camera controller), the overlay renderer, the
 * view size (set when the view is laid out, which replays a pending camera request), the pending
 * bounds request, and the handler camera callbacks are posted to.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.tencent.map.lib.basemap.data.GeoPoint;
import com.tencent.tencentmap.mapsdk.maps.MapOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapContainer;

public class MapView extends SurfaceView {
    public Handler handler = new Handler(Looper.getMainLooper());
    public int viewWidth;
    public int viewHeight;
    public LatLng pendingSouthwest;
    public LatLng pendingNortheast;
    public int pendingPaddingLeft;
    public int pendingPaddingRight;
    public int pendingPaddingTop;
    public int pendingPaddingBottom;
    public com.tencent.tencentmap.mapsdk.maps.MapController.AnimationCallback pendingCallback;
    public MapLoadedListener mapLoadedListener;
    public String state = "created";
    private final MapController map = new MapController(null);
    private final com.tencent.map.lib.MapRenderer overlays = new com.tencent.map.lib.MapRenderer();
    private MapContainer.SurfaceChangedListener surfaceChangedListener;

    public MapView(Context context, MapOptions options) {
        super(context);
    }

    public void init(Context context) {
    }

    public void setMapContainer(MapContainer container) {
    }

    public MapController getMap() {
        return map;
    }

    public com.tencent.map.lib.MapRenderer getMapContext() {
        return overlays;
    }

    public GeoPoint getNaviCenter() {
        return map.getCenter();
    }

    public void onCenterChanged(int latitudeE6, int longitudeE6) {
    }

    public void setRenderState(int renderState) {
    }

    public void setOnSurfaceChangedListener(MapContainer.SurfaceChangedListener listener) {
        surfaceChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        viewWidth = width;
        viewHeight = height;
        map.setViewSize(width, height);
        if (surfaceChangedListener != null) {
            surfaceChangedListener.onSurfaceChanged();
        }
    }

    public void onStart() {
        state = "started";
    }

    public void onResume() {
        state = "resumed";
    }

    public void onDestroy() {
        state = "destroyed";
    }

    public void release() {
        state = "released";
    }
}
