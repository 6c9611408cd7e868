/*
 * Tests MapRenderer's frame loop, lifecycle, touch dispatch and gestures against the
 * NativeMapEngine, MapController and draw context it exposes, each of which records its calls as
 * strings. TestOverlay logs its draws and taps into events, so the order of renderer work can be
 * checked next to what reached the engine. startedEngine must run first: it initialises the
 * renderer, sizes the surface to 1080x1920 and clears the setup calls. DefaultGestureListener is
 * checked through the controller's call strings and the camera state that under reads back.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.Rect;

import com.tencent.map.lib.GestureSettings;
import com.tencent.map.lib.LogOptions;
import com.tencent.map.lib.MapConfig;
import com.tencent.map.lib.element.TapResult;
import com.tencent.map.lib.listener.TapListener;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapRendererTest {
    /**
     * Shared log of overlay draws, overlay taps and queued GL tasks, kept in the order they ran.
     */
    private final List<String> events = new ArrayList<String>();
    private final MapGestureDetector detector = new MapGestureDetector();
    private final MapRenderer renderer = new MapRenderer(RuntimeEnvironment.getApplication(), detector);

    private class TestOverlay extends Overlay implements NativeOverlay {
        final String name;
        final int nativeId;
        final boolean takesTaps;

        TestOverlay(String name, int nativeId, boolean takesTaps) {
            this.name = name;
            this.nativeId = nativeId;
            this.takesTaps = takesTaps;
        }

        @Override
        public int getNativeId() {
            return nativeId;
        }

        @Override
        public void draw(GLDrawContext drawContext, Projection projection) {
            events.add(name + " draw");
        }

        @Override
        public boolean onTap(Projection projection, float x, float y) {
            events.add(name + " tap");
            // The result decides whether the tap is consumed, which keeps it from older overlays
            // and from the engine's hit test.
            return takesTaps;
        }
    }

    private NativeMapEngine startedEngine() {
        assertTrue(renderer.init(RuntimeEnvironment.getApplication(), new MapConfig(new EnginePaths("/base", "/map", "/cfg"), new LogOptions(4))));
        renderer.onSurfaceChanged(1080, 1920);
        NativeMapEngine engine = renderer.getEngine();
        // Calls made during init and the first surface change are dropped, so each test's indices
        // start at its own work.
        engine.calls.clear();
        return engine;
    }

    @Test
    public void eachFrameRunsTasksEngineAndOverlaysAndAnswersWhetherItWasDirty() {
        NativeMapEngine engine = startedEngine();
        renderer.setPadding(new Rect(10, 30, 20, 40));
        // Padding left 10, top 30, right 20, bottom 40 on 1080x1920 gives x 10, y 40 (the bottom
        // inset), width 1080-10-20 = 1050 and height 1920-30-40 = 1850.
        assertEquals("setViewport 10,40,1050,1850", engine.calls.get(0));
        renderer.getTouchDispatcher().addOverlay(new TestOverlay("A", 5, false));
        renderer.queueGlTask(new MapRenderer.GlTask() {
            @Override
            public void run(GL10 gl) {
                events.add("gl task");
            }
        });

        // The first frame is dirty: the GL task runs before overlays draw, pending controller
        // tasks run, and the engine draws before its dirty flag is cleared.
        assertTrue(renderer.drawFrame(null));
        assertEquals("[gl task, A draw]", events.toString());
        assertTrue(renderer.getMapController().calls.contains("runPendingTasks 0"));
        assertEquals("[present, flush]", renderer.getDrawContext().calls.toString());
        assertTrue(engine.calls.indexOf("drawFrame") < engine.calls.indexOf("clearDirty"));

        events.clear();
        // With nothing changed, the frame returns false, draws no overlay and only flushes the
        // draw context, without presenting.
        assertFalse("nothing changed", renderer.drawFrame(null));
        assertEquals("[]", events.toString());
        assertEquals("[present, flush, flush]", renderer.getDrawContext().calls.toString());

        engine.calls.clear();
        renderer.getMapController().calls.clear();
        renderer.onPause();
        renderer.onResume();
        renderer.onPause();
        renderer.onResume();
        renderer.onDestroy();
        assertEquals("[onPause, onResume, onPause, onResume, destroy]", engine.calls.toString());
        // The first resume is expected to reach the controller as onStart and a later one as
        // onResume, while the engine sees plain onPause and onResume.
        assertEquals("[onPause, onStart, onPause, onResume, onDestroy]", renderer.getMapController().calls.toString());
    }

    @Test
    public void tapsGoNewestOverlayFirstAndRemovedNativeIdsAreReleasedOnce() {
        NativeMapEngine engine = startedEngine();
        TouchDispatcher dispatcher = renderer.getTouchDispatcher();
        TestOverlay older = new TestOverlay("old", 5, true);
        TestOverlay newer = new TestOverlay("new", -1, false);
        dispatcher.addOverlay(older);
        dispatcher.addOverlay(newer);
        dispatcher.addOverlay(older);

        assertTrue(dispatcher.onTap(renderer.getProjection(), 100, 200));
        // Adding older twice neither duplicates it nor moves it up: new is asked first, then old,
        // once, and old takes the tap.
        assertEquals("[new tap, old tap]", events.toString());
        assertFalse("engine not asked when an overlay takes the tap", engine.calls.contains("hitTest 100.0,200.0"));

        TapResult element = new TapResult();
        element.type = 3;
        // The target covers 0,0 to 50,50, so a tap at 10,10 reaches the listener and one at
        // 500,500 misses.
        engine.addTapTarget(new Rect(0, 0, 50, 50), element);
        final List<String> taps = new ArrayList<String>();
        dispatcher.setTapListener(new TapListener() {
            @Override
            public void onTap() {
                taps.add("element");
            }
        });
        assertTrue(dispatcher.dispatchElementTap(10, 10));
        assertFalse(dispatcher.dispatchElementTap(500, 500));
        assertEquals("[element]", taps.toString());

        dispatcher.removeOverlay(older);
        dispatcher.removeOverlay(newer);
        events.clear();
        assertFalse("engine hit with no listener", dispatcher.onTap(renderer.getProjection(), 10, 10));
        assertEquals("[]", events.toString());
        // Removed native ids are released on a frame; across two frames, the second forced dirty,
        // id 5 must be sent once, so that call's first and last indices are the same. The -1
        // overlay is not in the call.
        renderer.drawFrame(null);
        renderer.markDirty();
        renderer.drawFrame(null);
        assertTrue(engine.calls.contains("removeNativeOverlays [5] n=1"));
        assertEquals(1, engine.calls.lastIndexOf("removeNativeOverlays [5] n=1") - engine.calls.indexOf("removeNativeOverlays [5] n=1") + 1);
    }

    /** The place under a screen pixel of a 1080x1920 view, in the stand-in engine's linear projection (E6). */
    private static double[] under(MapController controller, float x, float y) {
        // Degrees per pixel at the scale level, in E6 units: at level 0 it is 360/256 = 1.40625
        // degrees, or 1406250. Offsets are taken from the centre 540,960, and y grows downward, so
        // latitude falls.
        double degreesPerPixel = 360.0 / (256 * Math.pow(2, controller.getScaleLevel())) * 1E6;
        return new double[]{controller.getCenter().getLatitudeE6() - (y - 960) * degreesPerPixel,
                controller.getCenter().getLongitudeE6() + (x - 540) * degreesPerPixel};
    }

    @Test
    public void gesturesBecomeCameraCalls() throws Exception {
        startedEngine();
        MapController controller = renderer.getMapController();
        DefaultGestureListener gestures = new DefaultGestureListener(renderer);
        assertTrue(detector.listeners.contains(gestures));
        controller.calls.clear();

        gestures.onScroll(12, -8);
        double[] tapped = under(controller, 300, 400);
        gestures.onDoubleTap(300, 400);
        assertArrayEquals("the place under the tap stays", tapped, under(controller, 300, 400), 10);
        gestures.onTwoFingerTap();
        gestures.onTwoFingerVerticalMove(40);
        gestures.onRotate(new PointF(0, 0), new PointF(10, 10), 30);
        double[] pinched = under(controller, 150, 200);
        gestures.onScale(new PointF(100, 150), new PointF(200, 250), 100, 150);
        assertArrayEquals("the place between the fingers stays", pinched, under(controller, 150, 200), 10);
        // A double tap at 300,400 zooms in there between scrolls of 540-300 = 240 and 960-400 =
        // 560 and back. A pinch from 100 to 150 scales by 1.5 around the midpoint 150,200, hence
        // 390 and 760.
        assertEquals("[scrollBy 12.0,-8.0, zoomInAt 300.0,400.0, scrollBy 240.0,560.0, scrollBy -240.0,-560.0, zoomOut, skewBy 10.0, rotateBy 30.0, "
                + "scaleBy 1.5, scrollBy 390.0,760.0, scrollBy -390.0,-760.0]", controller.calls.toString());
        assertEquals(30f, controller.getRotation(), 0f);

        // Double-tap drag from scale 0.5 with the finger at the centre: dragging to the top edge
        // gives 2.5, back to the centre gives 0.5, and to the bottom edge gives 0.1, so the scale
        // follows the finger's position.
        controller.setScale(0.5f);
        gestures.onDoubleTapDown(540, 960);
        assertTrue(gestures.onDoubleTapMove(540, 0));
        assertEquals(2.5f, controller.getScale(), 1e-6f);
        gestures.onDoubleTapMove(540, 960);
        assertEquals(0.5f, controller.getScale(), 1e-6f);
        gestures.onDoubleTapMove(540, 1920);
        assertEquals(0.1f, controller.getScale(), 1e-6f);

        TestOverlay overlay = new TestOverlay("pin", -1, true);
        renderer.getTouchDispatcher().addOverlay(overlay);
        assertTrue(gestures.onSingleTap(5, 5));

        int west = controller.getCenter().getLongitudeE6();
        gestures.onFling(100, 100);
        assertEquals("too slow to fling", west, controller.getCenter().getLongitudeE6());
        // onFling blocks for its animation, so it can be timed: 1200 px/s is expected to take 150
        // to 225 ms, and 8000 px/s is capped at 250 ms.
        long start = System.currentTimeMillis();
        gestures.onFling(1200, 0);
        long took = System.currentTimeMillis() - start;
        assertTrue("150 ms fling: " + took, took >= 150 && took < 225);
        double degreesPerPixel = 360.0 / (256 * Math.pow(2, controller.getScaleLevel()));
        // The longitude moved, turned back into pixels at the current level, must exceed the first
        // step of 1200/64 = 18.75 pixels.
        double movedPixels = (west - controller.getCenter().getLongitudeE6()) / 1E6 / degreesPerPixel;
        assertTrue("the map content follows the fling, its first step v/64", movedPixels > 1200 / 64.0);
        start = System.currentTimeMillis();
        gestures.onFling(8000, 0);
        took = System.currentTimeMillis() - start;
        assertTrue("capped at 250 ms: " + took, took >= 250 && took < 325);

        // The fling runs on its own thread, and the onDown that arrives 50 ms later is expected to
        // stop the animation.
        Thread fling = new Thread(() -> gestures.onFling(0, 1200));
        fling.start();
        Thread.sleep(50);
        gestures.onDown(0, 0);
        fling.join();
        assertTrue(controller.calls.contains("stopAnimation"));

        gestures.setGestureSettings(new GestureSettings());
        // Ordinary settings come first, then settings that turn all gestures off, to check that
        // the later change removes the listener from the detector.
        gestures.setGestureSettings(new GestureSettings() {
            @Override
            public boolean isAllGesturesDisabled() {
                return true;
            }
        });
        assertFalse("all gestures off, after an earlier change", detector.listeners.contains(gestures));
    }
}
