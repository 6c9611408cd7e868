/*
 * Stand-in for the Tencent map engine's camera controller (the engine, GL and native code are
 * not served). It keeps the camera: centre (E6), scale (1 at the maximum zoom level, each level
 * below halves it), rotation, skew and the view's size; it runs the camera moves it is told to
 * make at once (a scale about a point keeps the place under it), runs animators and frame
 * animations frame by frame (one frame every 16 ms, telling the event listeners after each
 * animator frame; a fling scrolls the map by its values), fits the camera to elements' bounds,
 * keeps pending tasks, camera listeners and polygons, and records the other calls (calls, one
 * line each). Screen pixels map linearly to degrees (256-pixel tiles).
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.graphics.Rect;
import android.os.SystemClock;

import com.tencent.map.lib.basemap.data.GeoPoint;
import com.tencent.map.lib.element.PolygonInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapController {
    private static final int FRAME_MS = 16;
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public final List<MapAnimation> animations = Collections.synchronizedList(new ArrayList<MapAnimation>());
    public final Map<Integer, PolygonInfo> polygons = new LinkedHashMap<Integer, PolygonInfo>();
    private final MapRenderer renderer;
    private final List<Runnable> pendingTasks = new ArrayList<Runnable>();
    private final List<CameraChangeListener> cameraListeners = new ArrayList<CameraChangeListener>();
    private final List<EventDispatcher.EventListener> eventListeners = new ArrayList<EventDispatcher.EventListener>();
    private final List<MapEventListener> mapEventListeners = new ArrayList<MapEventListener>();
    private int centerLatitudeE6;
    private int centerLongitudeE6;
    private double scale = 1.0 / (1 << 10);
    private float rotation;
    private float skew;
    private int nextPolygonId;
    private int viewWidth;
    private int viewHeight;

    public MapController(MapRenderer renderer) {
        this.renderer = renderer;
    }

    private void call(String line) {
        calls.add(line);
    }

    private void cameraChanged() {
        for (CameraChangeListener listener : new ArrayList<CameraChangeListener>(cameraListeners)) {
            listener.onCameraChanged(scale);
        }
    }

    // ---- camera state

    public GeoPoint getCenter() {
        return new GeoPoint(centerLatitudeE6, centerLongitudeE6);
    }

    public void setCenter(int latitudeE6, int longitudeE6) {
        centerLatitudeE6 = latitudeE6;
        centerLongitudeE6 = longitudeE6;
        cameraChanged();
    }

    public void setCenter(GeoPoint center) {
        setCenter(center.getLatitudeE6(), center.getLongitudeE6());
    }

    public float getScale() {
        return (float) scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
        cameraChanged();
    }

    /** The scale becomes this factor of the maximum scale. */
    public void scaleBy(double factor) {
        setScale((float) factor);
    }

    public void zoomToScale(double scale) {
        setScale((float) scale);
    }

    public double getMaxScale() {
        return 1.0;
    }

    public float getScaleLevel() {
        return (float) (MapConstants.ZoomLimits.maxZoom + Math.log(scale) / Math.log(2));
    }

    public int getZoomLevel() {
        return (int) Math.floor(getScaleLevel() + 1e-6);
    }

    public double getLevelScale() {
        return Math.pow(2, getScaleLevel() - getZoomLevel());
    }

    public void setZoomLevel(int level) {
        setScale((float) Math.pow(2, level - MapConstants.ZoomLimits.maxZoom));
    }

    public int getMinZoomLevel() {
        return 3;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        cameraChanged();
    }

    public float getSkew() {
        return skew;
    }

    public void setSkew(float skew) {
        this.skew = skew;
        cameraChanged();
    }

    private double degreesPerPixel() {
        return 360.0 / (256 * Math.pow(2, getScaleLevel()));
    }

    /** The MapView tells its size. */
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /** Moves the map content by screen pixels: the centre moves the other way. */
    public void scrollBy(float dx, float dy) {
        double degreesPerPixel = degreesPerPixel();
        centerLongitudeE6 -= (int) Math.round(dx * degreesPerPixel * 1E6);
        centerLatitudeE6 += (int) Math.round(dy * degreesPerPixel * 1E6);
        call("scrollBy " + dx + "," + dy);
        cameraChanged();
    }

    public void scrollBy(int dx, int dy) {
        scrollBy((float) dx, (float) dy);
    }

    // ---- gestures

    public boolean isGestureAllowed() {
        return true;
    }

    public void skewBy(float delta) {
        call("skewBy " + delta);
        setSkew(skew + delta);
    }

    public void rotateBy(float angle, float x1, float y1, float x2, float y2) {
        call("rotateBy " + angle);
        setRotation(rotation + angle);
    }

    public void zoomInAt(float x, float y, Runnable done) {
        call("zoomInAt " + x + "," + y);
        scaleAbout(2, x, y);
        pendingTasks.add(done);
    }

    public void zoomOut(Runnable done) {
        call("zoomOut");
        setScale((float) (scale / 2));
        pendingTasks.add(done);
    }

    public void scaleBy(double factor, float x1, float y1, float x2, float y2, Runnable done) {
        call("scaleBy " + factor);
        scaleAbout(factor, (x1 + x2) / 2, (y1 + y2) / 2);
        pendingTasks.add(done);
    }

    public void scaleAround(float factor, float x1, float y1, float x2, float y2, Object listener) {
        call("scaleAround " + factor);
        scaleAbout(factor, (x1 + x2) / 2, (y1 + y2) / 2);
    }

    /** Scales about a screen point, which keeps the place under it: to the centre, scale, back. */
    private void scaleAbout(double factor, float x, float y) {
        scrollBy(viewWidth / 2 - x, viewHeight / 2 - y);
        setScale((float) (scale * factor));
        scrollBy(x - viewWidth / 2, y - viewHeight / 2);
    }

    public void onAnimationFinished() {
        call("onAnimationFinished");
    }

    /** Runs the animation frame by frame until it finishes or is stopped; a fling (type 3) scrolls by its values. */
    public void addAnimation(MapAnimation animation) {
        animations.add(animation);
        while (animations.contains(animation) && !animation.onFrame()) {
            if (animation.type == 3) {
                scrollBy((float) animation.values[0], (float) animation.values[1]);
            }
            SystemClock.sleep(FRAME_MS);
        }
        animations.remove(animation);
    }

    public void stopAnimation() {
        call("stopAnimation");
        for (MapAnimation animation : new ArrayList<MapAnimation>(animations)) {
            animation.onCancel();
        }
        animations.clear();
    }

    public boolean isAnimating() {
        return !animations.isEmpty();
    }

    // ---- animators

    public void animate(MapAnimator animator) {
        call("animate");
        boolean done;
        do {
            done = animator.step();
            for (EventDispatcher.EventListener listener : new ArrayList<EventDispatcher.EventListener>(eventListeners)) {
                listener.onEvent(animator);
            }
            if (!done) {
                SystemClock.sleep(FRAME_MS);
            }
        } while (!done);
    }

    /** Whether the point lies in the area the view shows. */
    public boolean canAnimateTo(GeoPoint point) {
        double halfWidth = viewWidth / 2.0 * degreesPerPixel() * 1E6;
        double halfHeight = viewHeight / 2.0 * degreesPerPixel() * 1E6;
        return Math.abs(point.getLongitudeE6() - centerLongitudeE6) < halfWidth
                && Math.abs(point.getLatitudeE6() - centerLatitudeE6) < halfHeight;
    }

    public void animateTo(GeoPoint point, float scale, AnimationEndListener listener) {
        call("animateTo " + point + "," + scale);
        setCenter(point);
        setScale(scale);
        if (listener != null) {
            listener.onFinish();
        }
    }

    /**
     * Fits the camera to the elements' bounds inside the view less the paddings: finds the
     * largest scale (at most 1) that shows them and the centre that puts them in the middle of
     * the padded area. Without bounds it keeps the current camera. The scale is answered as its
     * caller reads it: 2^(fitting level - current whole level + 2).
     */
    public Object getOverlayRenderer() {
        return new OverlayRenderer() {
            @Override
            public void render(List<Clickable> elements, Rect paddings, RenderCallback callback) {
                Rect box = null;
                for (Clickable element : elements) {
                    Rect bounds = element.getBounds();
                    if (bounds != null) {
                        Rect sorted = new Rect(Math.min(bounds.left, bounds.right), Math.min(bounds.top, bounds.bottom),
                                Math.max(bounds.left, bounds.right), Math.max(bounds.top, bounds.bottom));
                        if (box == null) {
                            box = sorted;
                        } else {
                            box.union(sorted);
                        }
                    }
                }
                if (box == null) {
                    callback.onResult(relativeScale(scale), getCenter(), rotation);
                    return;
                }
                double width = viewWidth - paddings.left - paddings.right;
                double height = viewHeight - paddings.top - paddings.bottom;
                double fit = Math.min(width / Math.max(1, box.width()), height / Math.max(1, box.height())) * 360E6 / 256;
                double fitScale = Math.min(1.0, fit / Math.pow(2, MapConstants.ZoomLimits.maxZoom));
                double degreesPerPixelE6 = 360E6 / (256 * Math.pow(2, MapConstants.ZoomLimits.maxZoom) * fitScale);
                GeoPoint center = new GeoPoint((int) Math.round(box.centerY() + (paddings.top - paddings.bottom) / 2.0 * degreesPerPixelE6),
                        (int) Math.round(box.centerX() - (paddings.left - paddings.right) / 2.0 * degreesPerPixelE6));
                callback.onResult(relativeScale(fitScale), center, rotation);
            }
        };
    }

    private float relativeScale(double absoluteScale) {
        return (float) (absoluteScale * Math.pow(2, MapConstants.ZoomLimits.maxZoom - (int) getScaleLevel() + 2));
    }

    public void addEventListener(EventDispatcher.EventListener listener) {
        eventListeners.add(listener);
    }

    public void addMapEventListener(MapEventListener listener) {
        mapEventListeners.add(listener);
    }

    public void removeMapEventListener(MapEventListener listener) {
        mapEventListeners.remove(listener);
    }

    public void setCenterOffset(int x, int y) {
        call("setCenterOffset " + x + "," + y);
    }

    // ---- polygons

    public int addPolygon(PolygonInfo polygon) {
        int id = nextPolygonId++;
        polygons.put(id, polygon);
        return id;
    }

    public void updatePolygon(PolygonInfo polygon) {
        polygons.put(polygon.id, polygon);
        call("updatePolygon " + polygon.id);
    }

    public void removePolygon(int id) {
        polygons.remove(id);
        call("removePolygon " + id);
    }

    public void requestRender() {
        call("requestRender");
    }

    // ---- renderer lifecycle

    public void requestRedraw() {
        call("requestRedraw");
        if (renderer != null) {
            renderer.markDirty();
        }
    }

    public void addCameraChangeListener(CameraChangeListener listener) {
        cameraListeners.add(listener);
    }

    public void removeCameraChangeListener(CameraChangeListener listener) {
        cameraListeners.remove(listener);
    }

    /** Runs the tasks waiting for the next frame. */
    public void runPendingTasks() {
        List<Runnable> tasks = new ArrayList<Runnable>(pendingTasks);
        pendingTasks.clear();
        for (Runnable task : tasks) {
            task.run();
        }
        call("runPendingTasks " + tasks.size());
    }

    public void setEnabled(boolean enabled) {
        call("setEnabled " + enabled);
    }

    /** Takes the view's size from the renderer's view bounds. */
    public void onSizeChanged() {
        call("onSizeChanged");
        Rect bounds = renderer.getViewBounds();
        setViewSize(bounds.width(), bounds.height());
    }

    public void onStart() {
        call("onStart");
    }

    public void onResume() {
        call("onResume");
    }

    public void onPause() {
        call("onPause");
    }

    public void onDestroy() {
        call("onDestroy");
    }

    public void beginSnapshot() {
        call("beginSnapshot");
    }

    public void endSnapshot() {
        call("endSnapshot");
    }

    public void fitBounds(Rect bounds, Rect margins) {
        call("fitBounds " + bounds + "," + margins);
    }
}
