/*
 * Holds the ordered overlays drawn over the map and routes taps to them newest first, falling back
 * to the engine's hit test, whose result type selects the POI, icon, label or blank listener.
 * Removed overlays are queued and their native ids released in the engine at the start of the next
 * draw, which MapRenderer.drawFrame calls on each frame that has changes. The overlays list
 * doubles as the lock for adding, removing, releasing, tapping and drawing, and tap and draw each
 * walk a copy.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import com.tencent.map.lib.element.TapResult;
import com.tencent.map.lib.listener.TapListener;
import com.tencent.map.lib.util.GeoUtils;

import java.util.ArrayList;
import java.util.List;

public class TouchDispatcher {
    private PoiTapListener poiTapListener;
    private List<IconTapListener> iconTapListeners;
    private LabelTapListener labelTapListener;
    private BlankTapListener blankTapListener;
    private TapListener tapListener;
    private MapContext mapContext;
    private ArrayList<Overlay> overlays;
    /**
     * Reused from frame to frame and touched only by draw.
     */
    private ArrayList<Overlay> drawList;
    /**
     * Filled by removeOverlay whether or not the overlay was in the list; emptied by the next
     * draw.
     */
    private ArrayList<Overlay> removedOverlays;
    private ArrayList<Integer> nativeIds;

    public TouchDispatcher(MapContext mapContext) {
        this.mapContext = mapContext;
        overlays = new ArrayList<>();
        drawList = new ArrayList<>();
        removedOverlays = new ArrayList<>();
        nativeIds = new ArrayList<>();
    }

    /** Collects the native ids of removed overlays and releases them in the engine. */
    private void releaseRemovedOverlays() {
        synchronized (overlays) {
            List<Integer> ids = new ArrayList<>();
            int size = this.removedOverlays.size();
            for (int i = 0; i < size; i++) {
                Overlay overlay = this.removedOverlays.get(i);
                // A group contributes its children's native ids one level down; negative ids are
                // skipped.
                if (overlay instanceof OverlayGroup) {
                    OverlayGroup group = (OverlayGroup) overlay;
                    int count = group.getCount();
                    for (int j = 0; j < count; j++) {
                        Overlay child = group.get(j);
                        if (child instanceof NativeOverlay) {
                            int nativeId = ((NativeOverlay) child).getNativeId();
                            if (nativeId >= 0) {
                                ids.add(nativeId);
                            }
                        }
                    }
                } else if (overlay instanceof NativeOverlay) {
                    int nativeId = ((NativeOverlay) overlay).getNativeId();
                    if (nativeId >= 0) {
                        ids.add(nativeId);
                    }
                }
            }
            int idCount = ids.size();
            int[] idArray = new int[idCount];
            for (int i = 0; i < idCount; i++) {
                idArray[i] = ids.get(i);
            }
            // The engine is called even when no ids were found, with an empty array and a count of
            // 0.
            mapContext.getEngine().removeNativeOverlays(idArray, idCount);
            this.removedOverlays.clear();
        }
    }

    /**
     * Result type 1 goes to the POI listener, 6 to every icon listener, 7 to the label listener;
     * any other type, or one of these with no listener set, reaches the blank listener, which does
     * not count as handled. A null hit test result handles nothing.
     */
    private boolean dispatchEngineTap(float x, float y) {
        boolean handled = false;
        TapResult result = mapContext.getEngine().hitTest(x, y);
        if (result != null) {
            if (result.type == 1 && poiTapListener != null) {
                poiTapListener.onPoiTap(new PoiTapInfo(result.name, GeoUtils.toGeoPoint(result.geoX, result.geoY)));
                handled = true;
            } else if (result.type == 6 && this.iconTapListeners != null) {
                for (IconTapListener listener : this.iconTapListeners) {
                    if (listener != null) {
                        listener.onIconTap();
                    }
                }
                // Counts as handled even when the list is empty or holds only nulls.
                handled = true;
            } else if (result.type == 7 && labelTapListener != null) {
                labelTapListener.onLabelTap(result.labelId, result.labelIndex);
                handled = true;
            } else if (blankTapListener != null) {
                blankTapListener.onBlankTap();
            }
        }
        return handled;
    }

    public void setTapListener(TapListener tapListener) {
        this.tapListener = tapListener;
    }

    public void addOverlay(Overlay overlay) {
        synchronized (overlays) {
            // A duplicate add is ignored and requests no redraw.
            if (overlays.contains(overlay)) {
                return;
            }
            overlays.add(overlay);
        }
        mapContext.getMapController().requestRedraw();
    }

    public boolean dispatchElementTap(float x, float y) {
        boolean handled = false;
        TapResult result = mapContext.getEngine().hitTest(x, y);
        // Type 3 counts as handled even with no tap listener set.
        if (result != null && result.type == 3) {
            if (tapListener != null) {
                tapListener.onTap();
            }
            handled = true;
        }
        return handled;
    }

    public boolean onTap(Projection projection, float x, float y) {
        // Walks newest to oldest and stops at the first overlay that claims the tap. The engine
        // hit test runs only if no overlay claimed it. The list is copied under the lock, as for
        // drawing, so removals on other threads do not shift it during the walk.
        ArrayList<Overlay> tapList;
        synchronized (overlays) {
            tapList = new ArrayList<>(overlays);
        }
        for (int i = tapList.size() - 1; i >= 0; i--) {
            Overlay overlay = tapList.get(i);
            if (overlay != null && overlay.onTap(projection, x, y)) {
                return true;
            }
        }
        return dispatchEngineTap(x, y);
    }

    public boolean draw(GLDrawContext drawContext, Projection projection) {
        // Releasing first frees removed overlays' native objects before this frame draws.
        releaseRemovedOverlays();
        drawList.clear();
        synchronized (overlays) {
            drawList.addAll(overlays);
        }
        for (Overlay overlay : drawList) {
            // A CustomDrawOverlay gets only drawCustom, never draw.
            if (overlay instanceof CustomDrawOverlay) {
                ((CustomDrawOverlay) overlay).drawCustom(drawContext, projection);
                continue;
            }
            overlay.draw(drawContext, projection);
        }
        return true;
    }

    public void removeOverlay(Overlay overlay) {
        if (overlay != null) {
            synchronized (overlays) {
                // A redraw is requested only when the overlay was actually present.
                if (overlays.remove(overlay)) {
                    mapContext.getMapController().requestRedraw();
                }
                removedOverlays.add(overlay);
            }
        }
    }
}
