/*
 * Owns the native map engine and the objects built around it, namely map state, projection,
 * controller, touch dispatcher and snapshot manager, and exposes them through MapContext. init
 * must run before drawing, since it creates the GLRecycler, draw context and background worker the
 * frame path uses. drawFrame, called once per GL frame, runs pending controller and queued GL
 * tasks under the engine lock, draws the engine, and, when the engine or the local dirty flag is
 * set, draws either the overlays or the pending snapshot, clears both flags and presents.
 * Lifecycle calls are forwarded to the controller, detector, engine and worker.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.tencent.map.lib.MapConfig;
import com.tencent.map.lib.MapDataSource;
import com.tencent.map.lib.MapLog;
import com.tencent.map.lib.element.OverlayItem;
import com.tencent.map.lib.element.TapResult;
import com.tencent.map.lib.gl.GLMapSurface;
import com.tencent.map.lib.gl.GLRecycler;
import com.tencent.map.lib.listener.MapDestroyListener;
import com.tencent.map.lib.util.DisplayUtil;
import com.tencent.map.lib.util.SimpleCache;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.khronos.opengles.GL10;

public class MapRenderer implements MapContext, CameraChangeListener {
    /**
     * Last rect passed to setPadding, returned by getPadding; the viewport itself is inset by it.
     */
    private Rect padding;
    /**
     * Created by init; GlReleaseTask and recycleGlResources use it, so neither may run before
     * init.
     */
    GLRecycler glRecycler;
    private BackgroundWorker worker;
    private GLDrawContext drawContext;
    /**
     * Set by onPause so that onResume resumes the engine only after a pause has happened.
     */
    private boolean resumeEngine;
    private boolean workerEnabled;
    private ResourceLoader resourceLoader;
    private EnginePaths enginePaths;
    private MapConfig config;
    /**
     * Item id to item type, filled by addOverlayItem because the engine's removal call needs the
     * type; created on the first add.
     */
    private SimpleCache<Integer, Integer> itemTypes;
    private MapDataSource dataSource;
    private DestroyListenerRegistry destroyListeners;
    private DestroyListener destroyListener;
    /**
     * Local redraw request, ORed with the engine's own dirty state in drawFrame and cleared
     * together with it after a drawn frame.
     */
    private boolean dirty = false;
    /**
     * Decides whether onResume starts or resumes the controller; reset by onDestroy.
     */
    private boolean firstResume = true;
    private boolean skewEffectEnabled = true;
    private boolean active = true;
    private boolean highlightEnabled = false;
    private int viewportWidth = 0;
    private int viewportHeight = 0;
    /**
     * Desired map center as fractions of the full view, 0.5 being the middle; setCenterOffset
     * rescales them to the padded viewport.
     */
    private float centerOffsetX = 0.5F;
    private float centerOffsetY = 0.5F;
    private boolean animateCenterOffset = true;
    private int maxScaleLevel = 18;
    private int minScaleLevel = 14;
    private Context context;
    private MapGestureDetector gestureDetector;
    NativeMapEngine engine;
    private MapState mapState;
    private Rect viewBounds;
    private TouchDispatcher touchDispatcher;
    private MapProjection projection;
    private MapController mapController;
    private SnapshotManager snapshotManager;
    /**
     * Work queued by queueGlTask and drained at the start of each drawFrame, where the GL handle
     * is available.
     */
    private LinkedBlockingQueue<GlTask> glTasks;

    /**
     * Builds the engine and the collaborators that need no configuration; recycler, resource
     * loader, draw context and worker wait for init.
     */
    public MapRenderer(Context context, MapGestureDetector gestureDetector) {
        this.context = context;
        this.gestureDetector = gestureDetector;
        engine = new NativeMapEngine(context, this);
        mapState = new MapState(this);
        viewBounds = new Rect();
        touchDispatcher = new TouchDispatcher(this);
        projection = new MapProjection(mapState, this);
        mapController = new MapController(this);
        engine.setMapController(mapController);
        snapshotManager = new SnapshotManager();
        glTasks = new LinkedBlockingQueue<>();
    }

    /**
     * Stores the viewport size that setCenterOffset divides by; updateCenter re-applies the stored
     * center offset against the new size.
     */
    private void setViewport(int left, int top, int width, int height, boolean updateCenter) {
        engine.setViewport(left, top, width, height);
        viewportWidth = width;
        viewportHeight = height;
        if (updateCenter) {
            setCenterOffset(centerOffsetX, centerOffsetY, animateCenterOffset);
        }
    }

    private void runGlTasks(GL10 gl) {
        // Each task's exception is printed and the loop moves on, so one failing task does not
        // block those queued after it.
        if (glTasks.size() != 0) {
            GlTask task;
            while ((task = glTasks.poll()) != null) {
                try {
                    task.run(gl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void updateSkewEffect(boolean enabled) {
        if (engine != null) {
            engine.setSkewEffect(enabled);
        }
    }

    public int addOverlayItem(OverlayItem item) {
        int id;
        if (this.engine != null && item != null) {
            // The item's scale is multiplied by density in place, so passing the same item object
            // again compounds it: at density 3 a scale of 1.0 becomes 3.0, then 9.0.
            item.scale *= DisplayUtil.getDensity(context);
            id = this.engine.addOverlayItem(item);
            if (itemTypes == null) {
                itemTypes = new SimpleCache<>();
            }
            itemTypes.put(id, item.type);
        } else {
            // -1 signals that no engine or no item was given, and nothing is recorded.
            id = -1;
        }
        return id;
    }

    public TapResult hitTest(float x, float y) {
        return engine != null ? engine.hitTest(x, y) : null;
    }

    @Override
    public MapController getMapController() {
        return mapController;
    }

    @Override
    public void onCameraChanged(double value) {
        // Skews at or below 1e-10 count as flat, so tiny rounding residue does not switch the skew
        // effect on.
        boolean skewed = mapController.getSkew() > 1e-10;
        updateSkewEffect(skewEffectEnabled && skewed);
        // Without continuous rendering, each camera change during a controller animation asks the
        // engine for another frame.
        if (!RenderSettings.isContinuousRender() && mapController.isAnimating()) {
            engine.requestRender();
        }
    }

    /**
     * Converts a fraction of the full view into a fraction of the padded viewport about the
     * middle: with view height 1000, viewport height 800 and y=0.25, the engine gets 0.5 -
     * 0.25*1000/800 = 0.1875. An axis whose viewport size is still zero is passed unchanged.
     */
    public void setCenterOffset(float x, float y, boolean animate) {
        centerOffsetX = x;
        centerOffsetY = y;
        double offsetX = x;
        double offsetY = y;
        if (viewBounds != null) {
            if (viewportHeight > 0) {
                offsetY = 0.5 - (0.5 - y) * viewBounds.height() / viewportHeight;
            }
            if (viewportWidth > 0) {
                offsetX = 0.5 - (0.5 - x) * viewBounds.width() / viewportWidth;
            }
        }
        engine.setCenterOffset((float) offsetX, (float) offsetY, animate);
    }

    public void removeOverlayItem(int id) {
        if (engine != null && itemTypes != null) {
            // Ids never recorded fall back to type 0.
            int type = itemTypes.get(id) != null ? itemTypes.get(id) : 0;
            engine.removeOverlayItem(id, type);
        }
    }

    /**
     * Resizes bounds and viewport to the whole surface without re-applying padding or center
     * offset, and marks the frame dirty.
     */
    public void onSurfaceChanged(int width, int height) {
        if (engine != null) {
            dirty = true;
            this.viewBounds.set(0, 0, width, height);
            setViewport(0, 0, width, height, false);
            mapController.onSizeChanged();
        }
    }

    public void setPadding(Rect rect) {
        if (viewBounds != null && rect != null) {
            padding = rect;
            int width = viewBounds.width();
            int height = viewBounds.height();
            // Insets the full view: a 1080x1920 view with left 10, right 20, top 30 and bottom 40
            // gives viewport origin (10, 40) and size 1050x1850, the bottom inset serving as the
            // origin's second coordinate.
            setViewport(rect.left, rect.bottom, width - rect.right - rect.left, height - rect.bottom - rect.top, true);
        }
    }

    /**
     * Creates the registry lazily, even though only removal happens here.
     */
    public void removeDestroyListener(MapDestroyListener listener) {
        if (destroyListeners == null) {
            destroyListeners = new DestroyListenerRegistry();
        }
        destroyListeners.remove(listener);
    }

    public void setRenderListener(GLMapSurface.RenderListener listener) {
        if (engine != null) {
            engine.setRenderListener(listener);
        }
    }

    public void setFrameListener(GLMapSurface.FrameListener listener) {
        if (engine != null) {
            engine.setFrameListener(listener);
        }
    }

    public void setSurfaceListener(GLMapSurface.SurfaceListener listener) {
        if (engine != null) {
            engine.setSurfaceListener(listener);
        }
    }

    /**
     * The queue has no capacity bound, so put does not wait in practice; if interrupted, the trace
     * is printed and the task is dropped.
     */
    public void queueGlTask(GlTask task) {
        try {
            glTasks.put(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setStylePath(String path) {
        if (engine != null) {
            engine.setStylePath(path);
        }
    }

    public void recycleGlResources(GL10 gl) {
        if (engine != null) {
            glRecycler.recycle();
        }
    }

    public void setRenderOption(boolean enabled) {
        // Uses the engine as lock, the same one drawFrame holds while running pending tasks.
        synchronized (engine) {
            engine.setRenderOption(enabled);
        }
    }

    public boolean init(Context context, MapConfig config) {
        // The config's engine options serve both the engine and the background worker.
        return init(context, config, config.getEngineOptions());
    }

    public boolean init(Context context, MapConfig config, EngineOptions options) {
        this.config = config;
        if (this.config.getLogOptions() != null) {
            // A configured log level replaces the static MapLog level.
            MapLog.logLevel = this.config.getLogOptions().getLogLevel();
        }
        MapLog.info("initEngine");
        EnginePaths paths = config.getEnginePaths();
        enginePaths = paths;
        this.engine.setEngineOptions(config.getEngineOptions());
        glRecycler = new GLRecycler(100);
        dataSource = config.getDataSource();
        resourceLoader = new ResourceLoader(context, this, paths, dataSource);
        String basePath = paths.getBasePath();
        String mapPath = paths.getMapPath();
        String configPath = paths.getConfigPath();
        // beginLoad and endLoad bracket the engine's init call, which receives the loader and the
        // three paths.
        resourceLoader.beginLoad();
        boolean initialized = this.engine.init(context, resourceLoader, basePath, mapPath, configPath, 2.0F);
        resourceLoader.endLoad();
        drawContext = new GLDrawContext(this, glRecycler, this.engine);
        // The worker is created once and kept across later init calls.
        if (worker == null) {
            worker = new BackgroundWorker(this, options);
        }
        // After init a first render is requested and drawing enabled, and the skew effect starts
        // off until onCameraChanged sees a tilt.
        this.engine.requestRender();
        this.engine.setRenderingEnabled(true);
        this.engine.setDrawMode(MapState.DrawMode.FIRST);
        this.engine.setFallbackDrawMode(MapState.DrawMode.FOURTH);
        updateSkewEffect(false);
        // From here each camera change reaches onCameraChanged; onDestroy removes the registration
        // first.
        mapController.addCameraChangeListener(this);
        return initialized;
    }

    public int getItemState(int id) {
        return engine != null ? engine.getItemState(id) : -1;
    }

    @Override
    public MapGestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public void setViewBounds(int width, int height) {
        if (this.viewBounds != null) {
            this.viewBounds.set(0, 0, width, height);
        }
    }

    public void updateOverlayItem(OverlayItem item) {
        if (engine != null && item != null) {
            item.scale *= DisplayUtil.getDensity(context);
            engine.updateOverlayItem(item);
        }
    }

    public void setHighlightEnabled(boolean enabled) {
        if (highlightEnabled != enabled) {
            highlightEnabled = enabled;
            if (engine != null) {
                engine.setHighlightEnabled(enabled);
            }
        }
    }

    /**
     * Returns whether this frame carried changes. Controller tasks and GL tasks run under the
     * engine lock so they do not interleave with other engine-locked calls such as
     * setRenderOption; the engine draw itself runs outside it.
     */
    public boolean drawFrame(GL10 gl) {
        boolean drawn = false;
        if (this.engine != null) {
            synchronized (this.engine) {
                mapController.runPendingTasks();
                runGlTasks(gl);
            }
            this.engine.drawFrame();
            if (!this.engine.isDirty() && !dirty) {
                drawn = false;
            } else {
                drawn = true;
            }
            if (drawn) {
                // prepare returns a request only for a live snapshot, after fitting the camera to
                // its bounds; then only that request's overlay is drawn, otherwise the
                // dispatcher's overlays.
                SnapshotRequest request = snapshotManager.prepare(gl);
                if (request == null) {
                    touchDispatcher.draw(drawContext, projection);
                } else if (snapshotManager != null) {
                    snapshotManager.drawOverlay(gl, drawContext, projection);
                }
                synchronized (this.engine) {
                    // Both flags are cleared after drawing, so the next frame draws overlays only
                    // if something marks them again.
                    this.engine.clearDirty();
                    dirty = false;
                }
                if (!snapshotManager.isEmpty() && request != null) {
                    if (!request.isCancelled()) {
                        // Wait up to 100 frames for the map to finish loading before capturing
                        if (!this.engine.isLoaded() && request.waitFrames < 100) {
                            request.waitFrames++;
                        } else {
                            request.waitFrames = 0;
                            snapshotManager.capture(gl, drawContext, projection);
                        }
                    } else {
                        // A request cancelled after prepare returned it resets its wait counter
                        // and is left for the next prepare to complete.
                        request.waitFrames = 0;
                    }
                }
                // Present follows only a frame that drew; flush below runs every frame, drawn or
                // not.
                if (drawContext != null) {
                    drawContext.present();
                }
            }
            if (drawContext != null) {
                drawContext.flush();
            }
        }
        return drawn;
    }

    @Override
    public TouchDispatcher getTouchDispatcher() {
        return touchDispatcher;
    }

    public void setMapStyle(int style) {
        if (engine != null) {
            engine.setMapStyle(style);
            dirty = true;
        }
    }

    public void setScaleBarPosition(int x, int y) {
        if (engine != null) {
            engine.setScaleBarPosition(x, y);
        }
    }

    public void setControllerEnabled(boolean enabled) {
        mapController.setEnabled(enabled);
    }

    @Override
    public Projection getProjection() {
        return projection;
    }

    public void setLogoPosition(int x, int y) {
        if (engine != null) {
            engine.setLogoPosition(x, y);
        }
    }

    @Override
    public MapState getMapState() {
        return mapState;
    }

    @Override
    public NativeMapEngine getEngine() {
        return engine;
    }

    @Override
    public Rect getViewBounds() {
        return viewBounds;
    }

    @Override
    public float getDensity() {
        // After onDestroy clears the context this falls back to 1.0.
        return context == null ? 1.0F : DisplayUtil.getDensity(context);
    }

    public NativeMapEngine getMapEngine() {
        return engine;
    }

    public boolean isEngineInitialized() {
        return engine == null ? false : engine.isInitialized();
    }

    public GLRecycler getGlRecycler() {
        return glRecycler;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The first resume after construction or onDestroy starts the controller; later ones resume
     * it. The engine resumes after a pause; the worker only when it is enabled.
     */
    public void onResume() {
        if (engine != null) {
            // Forces the first frame after resume to draw overlays.
            dirty = true;
            active = true;
            if (firstResume) {
                mapController.onStart();
                firstResume = false;
            } else {
                mapController.onResume();
            }
            if (gestureDetector != null) {
                gestureDetector.onResume();
            }
            if (resumeEngine) {
                engine.onResume();
            }
            if (workerEnabled && worker != null) {
                worker.onResume();
            }
        }
    }

    public void onPause() {
        if (engine != null) {
            // While paused no redraw is pending; resumeEngine arms the engine resume for the next
            // onResume.
            dirty = false;
            active = false;
            mapController.onPause();
            engine.onPause();
            resumeEngine = true;
            if (workerEnabled && worker != null) {
                worker.onPause();
            }
        }
    }

    public void onDestroy() {
        // Unregisters from camera changes before the controller, worker and engine are torn down.
        mapController.removeCameraChangeListener(this);
        if (destroyListener != null) {
            destroyListener.onDestroy();
        }
        mapController.onDestroy();
        // Resetting firstResume makes the next onResume call onStart again.
        firstResume = true;
        if (worker != null) {
            worker.onDestroy();
        }
        if (engine != null) {
            engine.destroy();
        }
        context = null;
    }

    public ResourceLoader getResourceLoader() {
        return resourceLoader;
    }

    public Rect getPadding() {
        return padding;
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isWorkerEnabled() {
        return workerEnabled;
    }

    public void refresh() {
        // Asks the controller to redraw and marks this renderer dirty so the overlay pass runs
        // too.
        mapController.requestRedraw();
        dirty = true;
    }

    @Override
    public String toString() {
        return mapState != null ? mapState.toString() : "";
    }

    public GLDrawContext getDrawContext() {
        return drawContext;
    }

    MapConfig getConfig() {
        return config;
    }

    /**
     * On destroy, takes itself out of the renderer's registry.
     */
    private class DestroyListener implements MapDestroyListener {
        MapRenderer renderer;

        public void onDestroy() {
            renderer.removeDestroyListener(this);
        }
    }

    private class DestroyListenerRegistry {
        /**
         * Copy-on-write list, also locked so the contains check and the removal happen as one
         * step.
         */
        private List<MapDestroyListener> listeners = new CopyOnWriteArrayList<>();

        public DestroyListenerRegistry() {}

        public void remove(MapDestroyListener listener) {
            if (listener != null) {
                synchronized (listeners) {
                    if (listeners.contains(listener)) {
                        listeners.remove(listener);
                    }
                }
            }
        }
    }

    /**
     * Work handed to queueGlTask and run with the GL handle at the start of the next drawFrame.
     */
    public interface GlTask {
        void run(GL10 gl);
    }

    /**
     * state 2 means done and 1 cancelled; waitFrames counts frames spent waiting for the engine to
     * load, at most 100.
     */
    private class SnapshotRequest {
        private int waitFrames;
        private SnapshotCallback callback;
        private Overlay overlay;
        private int width;
        private int height;
        private Rect bounds;
        private int state;

        public synchronized boolean isDone() {
            return state == 2;
        }

        public synchronized void markDone() {
            state = 2;
            waitFrames = 0;
        }

        public boolean isCancelled() {
            return state == 1;
        }
    }

    private class SnapshotManager {
        private SnapshotRequest current;
        private final ArrayList<SnapshotRequest> pending = new ArrayList<>();

        /**
         * Reads a width by height block centred in the view: a 500x500 snapshot of a 1080x1920
         * view starts at (290, 710).
         */
        private Bitmap readPixels(GL10 gl, int width, int height) {
            int pixelCount = width * height;
            int[] source = new int[pixelCount];
            int[] target = new int[pixelCount];
            IntBuffer buffer = IntBuffer.wrap(source);
            buffer.position(0);
            gl.glReadPixels((MapRenderer.this.viewBounds.width() - width) / 2, (MapRenderer.this.viewBounds.height() - height) / 2, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
            // Flip vertically and swap the red and blue channels
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int pixel = source[row * width + col];
                    // Row r of the GL read lands in row height-1-r; the mask keeps bits 8-15 and
                    // 24-31 while bits 0-7 and 16-23 trade places.
                    target[(height - row - 1) * width + col] = pixel & ~0xff00ff | pixel << 16 & 0xff0000 | pixel >> 16 & 0xff;
                }
            }
            Bitmap bitmap;
            try {
                bitmap = Bitmap.createBitmap(target, width, height, Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e) {
                // The handler retries the same call once; a second OutOfMemoryError propagates.
                bitmap = Bitmap.createBitmap(target, width, height, Bitmap.Config.RGB_565);
            }
            return bitmap;
        }

        /**
         * isDone makes this idempotent: the first call marks the request, removes it from pending
         * and ends the controller's snapshot mode, and later calls do nothing.
         */
        private void complete(SnapshotRequest request) {
            if (request != null && !request.isDone()) {
                request.markDone();
                synchronized (pending) {
                    pending.remove(request);
                }
                MapRenderer.this.mapController.endSnapshot();
            }
        }

        /**
         * Returns the head of the pending list, or null when it is empty.
         */
        private SnapshotRequest peek() {
            SnapshotRequest request = null;
            synchronized (pending) {
                if (pending.size() > 0) {
                    request = pending.get(0);
                }
                return request;
            }
        }

        /**
         * Margins leave 20 density units around the centred snapshot block: view width 1080, width
         * 500 and density 3 give left and right margins of 290 + 60 = 350. This fitting repeats
         * every frame while the request waits.
         */
        public synchronized SnapshotRequest prepare(GL10 gl) {
            SnapshotRequest request = null;
            current = peek();
            if (current != null) {
                if (current.isCancelled()) {
                    complete(current);
                } else {
                    MapRenderer.this.mapController.beginSnapshot();
                    Rect bounds = current.bounds;
                    int width = current.width;
                    int height = current.height;
                    Rect margins = new Rect();
                    int margin = (int) (DisplayUtil.getDensity(MapRenderer.this.context) * 20.0F);
                    margins.left = margins.right = (MapRenderer.this.viewBounds.width() - width) / 2 + margin;
                    margins.top = margins.bottom = (MapRenderer.this.viewBounds.height() - height) / 2 + margin;
                    MapRenderer.this.mapController.fitBounds(bounds, margins);
                    request = current;
                }
            }
            return request;
        }

        /**
         * Relies on current, set by the prepare call that returned a request. A CustomDrawOverlay
         * gets both drawCustom and draw here, whereas TouchDispatcher.draw gives it only
         * drawCustom.
         */
        public synchronized void drawOverlay(GL10 gl, GLDrawContext drawContext, Projection projection) {
            if (MapRenderer.this.engine != null) {
                Overlay overlay = current.overlay;
                if (overlay != null) {
                    if (overlay instanceof CustomDrawOverlay) {
                        ((CustomDrawOverlay) overlay).drawCustom(drawContext, projection);
                    }
                    overlay.draw(drawContext, projection);
                }
                drawContext.flush();
            }
        }

        public boolean isEmpty() {
            synchronized (pending) {
                return pending == null || pending.isEmpty();
            }
        }

        /**
         * Pixels are read even with no callback; the callback fires only if the request is not
         * already done, and complete then retires it.
         */
        public synchronized void capture(GL10 gl, GLDrawContext drawContext, Projection projection) {
            if (current != null && !current.isCancelled()) {
                int width = current.width;
                int height = current.height;
                SnapshotCallback callback = current.callback;
                Overlay overlay = current.overlay;
                Bitmap bitmap = readPixels(gl, width, height);
                if (callback != null && !current.isDone()) {
                    callback.onSnapshotReady(bitmap, overlay);
                }
                complete(current);
            }
        }
    }
}
