/*
 * Stand-in for the Tencent map engine's native core (the engine, GL and native code are not
 * served). It records what it is told (calls, one line each), keeps the overlay items and the
 * tap targets it holds, answers hit tests from those targets, and keeps a dirty flag that render
 * requests set and clearDirty clears.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.content.Context;
import android.graphics.Rect;

import com.tencent.map.lib.element.OverlayItem;
import com.tencent.map.lib.element.TapResult;
import com.tencent.map.lib.gl.GLMapSurface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NativeMapEngine {
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public final Map<Integer, OverlayItem> items = new HashMap<Integer, OverlayItem>();
    private final Map<Rect, TapResult> tapTargets = new LinkedHashMap<Rect, TapResult>();
    private int nextItemId = 1;
    private boolean dirty;
    private boolean initialized;

    public NativeMapEngine(Context context, MapRenderer renderer) {
    }

    private void call(String line) {
        calls.add(line);
    }

    /** Something at this screen area answers a tap with this result. */
    public void addTapTarget(Rect area, TapResult result) {
        tapTargets.put(area, result);
    }

    public TapResult hitTest(float x, float y) {
        call("hitTest " + x + "," + y);
        for (Map.Entry<Rect, TapResult> target : tapTargets.entrySet()) {
            if (target.getKey().contains((int) x, (int) y)) {
                return target.getValue();
            }
        }
        return null;
    }

    public boolean init(Context context, ResourceLoader loader, String basePath, String mapPath, String configPath, float scale) {
        call("init " + basePath + "," + mapPath + "," + configPath + "," + scale);
        initialized = true;
        return true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int addOverlayItem(OverlayItem item) {
        int id = nextItemId++;
        items.put(id, item);
        call("addOverlayItem " + id + " scale=" + item.scale);
        dirty = true;
        return id;
    }

    public void updateOverlayItem(OverlayItem item) {
        call("updateOverlayItem scale=" + item.scale);
        dirty = true;
    }

    public void removeOverlayItem(int id, int type) {
        items.remove(id);
        call("removeOverlayItem " + id + "," + type);
        dirty = true;
    }

    public int getItemState(int id) {
        return items.containsKey(id) ? 1 : 0;
    }

    public void removeNativeOverlays(int[] ids, int count) {
        call("removeNativeOverlays " + Arrays.toString(Arrays.copyOf(ids, count)) + " n=" + count);
    }

    public void setMapController(MapController controller) {
    }

    public void setViewport(int left, int top, int width, int height) {
        call("setViewport " + left + "," + top + "," + width + "," + height);
        dirty = true;
    }

    public void setSkewEffect(boolean enabled) {
        call("setSkewEffect " + enabled);
    }

    public void requestRender() {
        call("requestRender");
        dirty = true;
    }

    public void setCenterOffset(float x, float y, boolean animate) {
        call("setCenterOffset " + x + "," + y + "," + animate);
    }

    public void setRenderListener(GLMapSurface.RenderListener listener) {
    }

    public void setFrameListener(GLMapSurface.FrameListener listener) {
    }

    public void setSurfaceListener(GLMapSurface.SurfaceListener listener) {
    }

    public void setStylePath(String path) {
        call("setStylePath " + path);
    }

    public void setRenderOption(boolean enabled) {
        call("setRenderOption " + enabled);
    }

    public void setEngineOptions(EngineOptions options) {
    }

    public void setRenderingEnabled(boolean enabled) {
        call("setRenderingEnabled " + enabled);
    }

    public void setDrawMode(MapState.DrawMode mode) {
        call("setDrawMode " + mode);
    }

    public void setFallbackDrawMode(MapState.DrawMode mode) {
        call("setFallbackDrawMode " + mode);
    }

    public void setHighlightEnabled(boolean enabled) {
        call("setHighlightEnabled " + enabled);
    }

    public void drawFrame() {
        call("drawFrame");
    }

    public boolean isDirty() {
        return dirty;
    }

    public void clearDirty() {
        call("clearDirty");
        dirty = false;
    }

    public boolean isLoaded() {
        return true;
    }

    public void setMapStyle(int style) {
        call("setMapStyle " + style);
    }

    public void setScaleBarPosition(int x, int y) {
        call("setScaleBarPosition " + x + "," + y);
    }

    public void setLogoPosition(int x, int y) {
        call("setLogoPosition " + x + "," + y);
    }

    public void onResume() {
        call("onResume");
    }

    public void onPause() {
        call("onPause");
    }

    public void destroy() {
        call("destroy");
    }
}
