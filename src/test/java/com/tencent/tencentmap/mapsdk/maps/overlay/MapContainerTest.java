/*
 * Tests MapContainer's camera requests on the MapView and MapController it creates, under
 * Robolectric's paused main looper. Each move sends a CameraParams of some type code through
 * animateCamera with a duration of 48, then idles the looper for 100 ms so frames and the finish
 * callback run. The finished field counts onFinish calls across a whole test. The second test
 * covers fit requests made before the view has a size, which wait for layout, and the -1 and -2
 * error codes.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.FrameLayout;

import com.tencent.map.lib.basemap.data.DoublePoint;
import com.tencent.map.lib.basemap.data.GeoPoint;
import com.tencent.tencentmap.mapsdk.maps.CameraRequest;
import com.tencent.tencentmap.mapsdk.maps.MapController.AnimationCallback;
import com.tencent.tencentmap.mapsdk.maps.MapOptions;
import com.tencent.tencentmap.mapsdk.maps.core.Clickable;
import com.tencent.tencentmap.mapsdk.maps.core.MapController;
import com.tencent.tencentmap.mapsdk.maps.core.MapView;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngPair;
import com.tencent.tencentmap.mapsdk.maps.model.MapItem;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapContainerTest {
    /**
     * Southwest (39.9, 116.3) and northeast (40.0, 116.5): 0.1 degree of latitude by 0.2 of
     * longitude.
     */
    private static final LatLngPair BOUNDS = new LatLngPair(new LatLng(39.9, 116.3), new LatLng(40.0, 116.5));
    private final Context context = RuntimeEnvironment.getApplication();
    private final MapContainer container = new MapContainer(new FrameLayout(context), context, new MapOptions(null, null));
    private final MapView view = (MapView) container.getView();
    private final MapController map = view.getMap();
    private int finished;
    /**
     * Only finishes are counted; onCancel does nothing, so a cancelled move leaves finished
     * unchanged.
     */
    private final AnimationCallback callback = new AnimationCallback() {
        @Override
        public void onFinish() {
            finished++;
        }

        @Override
        public void onCancel() {
        }
    };

    private int move(CameraParams params) {
        // Returns animateCamera's code, which the tests expect to be 0 for an accepted request and
        // -1 for a rejected one.
        int result = container.animateCamera(new CameraRequest(params), 48, callback);
        // Idling the main looper for 100 ms runs the frames posted for a move of length 48, and
        // its finish callback, before the caller checks the camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return result;
    }

    private void layOut() {
        // Gives the view a 1080 by 1920 size, so its centre is (540, 960), the numbers under()
        // relies on.
        view.layout(0, 0, 1080, 1920);
    }

    @Test
    public void cameraMovesReachTheirTargetsFrameByFrameAndReportTheirEnd() {
        layOut();
        // The start zoom is 10. Type 0 raises it by one and type 1 lowers it by one, and each
        // counts a finish.
        assertEquals(10f, container.getCameraZoom(), 1e-4f);
        assertEquals(0, move(new CameraParams(0)));
        assertEquals(11f, container.getCameraZoom(), 1e-4f);
        assertEquals(1, finished);
        move(new CameraParams(1));
        assertEquals(10f, container.getCameraZoom(), 1e-4f);
        CameraParams zoomTo = new CameraParams(3);
        // Type 3 zooms to zoomLevel and type 4 zooms by zoomDelta: first 15, then 15 - 2 = 13.
        zoomTo.zoomLevel = 15;
        move(zoomTo);
        assertEquals(15f, container.getCameraZoom(), 1e-4f);
        CameraParams zoomBy = new CameraParams(4);
        zoomBy.zoomDelta = -2;
        move(zoomBy);
        assertEquals(13f, container.getCameraZoom(), 1e-4f);
        CameraParams scaleAt = new CameraParams(5);
        scaleAt.scaleAmount = 1;
        // Type 5 scales by scaleAmount around a pivot, taking the zoom from 13 to 14. The pivot
        // (810, 1440) is 270 px right of and 480 px below the centre, so the centre must shift for
        // the point under the pivot to stay within 50 E6 units.
        scaleAt.scalePivot = new PointF(810, 1440);
        double[] pivot = under(810, 1440);
        move(scaleAt);
        assertEquals(14f, container.getCameraZoom(), 1e-4f);
        assertArrayEquals("the point under the pivot stays", pivot, under(810, 1440), 50);

        // Clearing the recorded calls lets the scroll steps be summed on their own; each matching
        // entry reads "scrollBy dx,dy".
        map.calls.clear();
        CameraParams scroll = new CameraParams(2);
        scroll.scrollX = 100;
        scroll.scrollY = -50;
        move(scroll);
        int dx = 0, dy = 0;
        for (String call : map.calls) {
            if (call.startsWith("scrollBy ")) {
                // substring(9) drops the nine characters of "scrollBy " and leaves "dx,dy".
                String[] xy = call.substring(9).split(",");
                dx += Float.parseFloat(xy[0]);
                dy += Float.parseFloat(xy[1]);
            }
        }
        // Each compound += truncates dx + step to an int, so any fractional steps lose their
        // fractions. The type 2 totals must still come out at exactly 100 and -50.
        assertEquals(100, dx);
        assertEquals(-50, dy);

        CameraParams position = new CameraParams(6);
        // Type 6 applies a whole CameraPosition at once: target, zoom 12, rotation 90 and tilt 30.
        position.cameraPosition = new CameraPosition(new LatLng(39.9, 116.4), 12, 90, 30);
        move(position);
        assertCenter(39900000, 116400000);
        assertEquals(12f, container.getCameraZoom(), 1e-4f);
        assertEquals(90f, map.getRotation(), 1e-4f);
        assertEquals(30f, map.getSkew(), 1e-4f);

        CameraParams moveTo = new CameraParams(7);
        moveTo.moveTarget = new LatLng(31.2, 121.5);
        // Type 7 moves the centre only, while type 8 moves to a target at a given zoom; a
        // targetZoom of 25 is clamped to 20.
        move(moveTo);
        assertCenter(31200000, 121500000);
        CameraParams pointZoom = new CameraParams(8);
        pointZoom.target = new LatLng(22.5, 114.1);
        pointZoom.targetZoom = 25;
        move(pointZoom);
        assertCenter(22500000, 114100000);
        assertEquals("clamped to the maximum level", 20f, container.getCameraZoom(), 1e-4f);
        map.calls.clear();
        pointZoom.target = new LatLng(22.5005, 114.1005);
        // This target is 500 E6 units from the current centre on each axis, so it is on screen.
        // The move must begin with the map's own animateTo call, and the centre is already at the
        // target when the call returns, without idling.
        container.animateCamera(new CameraRequest(pointZoom), 500, callback);
        assertTrue("a shown point is animated to by the map", map.calls.get(0).startsWith("animateTo "));
        assertCenter(22500500, 114100500);

        // Type 12 sets rotation and tilt, and a tilt of 100 is expected to be capped at 45.
        CameraParams rotateTilt = new CameraParams(12);
        rotateTilt.rotation = 80;
        rotateTilt.skew = 100;
        move(rotateTilt);
        assertEquals(80f, map.getRotation(), 1e-4f);
        assertEquals("tilt capped at 45", 45f, map.getSkew(), 1e-4f);

        CameraParams bounds = new CameraParams(11);
        bounds.bounds = BOUNDS;
        bounds.paddingLeft = 100;
        GeoPoint expectedCenter = new GeoPoint();
        // With left padding 100, computeZoomForBounds returns the expected zoom and writes the
        // expected centre into expectedCenter. The type 11 move must then reach both and reset
        // rotation to 0.
        float expectedZoom = container.computeZoomForBounds(100, 0, 0, 0, BOUNDS.southwest, BOUNDS.northeast, expectedCenter);
        assertEquals(0, move(bounds));
        assertCenter(expectedCenter.getLatitudeE6(), expectedCenter.getLongitudeE6());
        assertEquals(expectedZoom, container.getCameraZoom(), 1e-3f);
        assertEquals("bounds reset rotation", 0f, map.getRotation(), 1e-4f);
        // Twelve finishes: one for each move above, counting the direct animateCamera call with
        // 500.
        assertEquals(12, finished);
    }

    /** The point under a screen pixel, in the stand-in engine's linear projection (E6). */
    private double[] under(float x, float y) {
        // At zoom z the 256 px world spans 360 degrees, so one pixel covers 360 / (256 * 2^z)
        // degrees, times 1e6 for E6. At z 14 that is about 85.8 E6 units per pixel.
        double degreesPerPixel = 360.0 / (256 * Math.pow(2, map.getScaleLevel())) * 1E6;
        // Screen y grows downward, so a pixel below the centre (y > 960) lies further south:
        // latitude subtracts the offset while longitude adds it.
        return new double[]{map.getCenter().getLatitudeE6() - (y - 960) * degreesPerPixel, map.getCenter().getLongitudeE6() + (x - 540) * degreesPerPixel};
    }

    private void assertCenter(int latitudeE6, int longitudeE6) {
        // Centres are compared within 1 E6 unit to allow for rounding.
        assertEquals(latitudeE6, map.getCenter().getLatitudeE6(), 1);
        assertEquals(longitudeE6, map.getCenter().getLongitudeE6(), 1);
    }

    @Test
    public void boundsWaitForTheViewSizeAndBadRequestsGiveTheirCodes() {
        // A null request and a request with null params both give -1, and computeZoomForBounds
        // gives -2 while the view has no size.
        assertEquals(-1, container.animateCamera(null, 48, callback));
        assertEquals(-1, container.animateCamera(new CameraRequest(null), 48, callback));
        assertEquals(-2f, container.computeZoomForBounds(0, 0, 0, 0, BOUNDS.southwest, BOUNDS.northeast, null), 0f);
        CameraParams items = new CameraParams(13);
        // The area's rect uses the same order as PolygonLabel bounds, largest longitude and
        // latitude first, and covers BOUNDS.
        Clickable area = () -> new Rect(116500000, 40000000, 116300000, 39900000);
        items.items = Collections.singletonList(new MapItem(Collections.singletonList(area)));
        // Type 13 fits the items' areas. Before layout it returns 0 but neither moves nor
        // finishes, since finished is still 1 after the deferred square completes.
        assertEquals("no view size: nothing to fit yet", 0, move(items));

        CameraParams square = new CameraParams(9);
        square.squareBounds = BOUNDS;
        square.squarePadding = 100;
        // Type 9 fits bounds with equal padding on every side. Without a size it returns 0, leaves
        // zoom at 10 and is held in pendingSouthwest until layout.
        assertEquals("deferred", 0, move(square));
        assertEquals(10f, container.getCameraZoom(), 1e-4f);
        layOut();
        // After layout the held square move runs on the looper. Its zoom matches
        // computeZoomForBounds with 100 on each side, one finish is counted and the pending bounds
        // are cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(container.computeZoomForBounds(100, 100, 100, 100, BOUNDS.southwest, BOUNDS.northeast, null), container.getCameraZoom(), 1e-3f);
        assertEquals(1, finished);
        assertNull(view.pendingSouthwest);

        assertEquals(0, move(items));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The single area spans BOUNDS, so the fit centres on its midpoint (39.95, 116.4) at
        // 12.891, the same zoom the unpadded bounds give below.
        assertCenter(39950000, 116400000);
        assertEquals("the fitting zoom", 12.891f, container.getCameraZoom(), 1e-3f);
        assertEquals("fitted to the items", 2, finished);

        CameraParams bounds = new CameraParams(10);
        bounds.bounds = BOUNDS;
        bounds.padding = 600;
        // Type 10 with padding 600 on each side needs 1200 px against a 1080 px width, so it gives
        // -1; bounds with a null southwest also give -1.
        assertEquals("padding wider than the view", -1, move(bounds));
        bounds.bounds = new LatLngPair(null, BOUNDS.northeast);
        assertEquals(-1, move(bounds));
        square.squarePadding = 10;
        // The view is now laid out, so the square move with padding 10 runs at once and is the
        // third finish.
        assertEquals(0, move(square));
        assertEquals(3, finished);

        assertEquals(12.891f, container.computeZoomForBounds(0, 0, 0, 0, BOUNDS.southwest, BOUNDS.northeast, null), 1e-3f);
        // Equal southwest and northeast span nothing, so the zoom goes to the maximum, 20.
        assertEquals("a single point", 20f, container.computeZoomForBounds(0, 0, 0, 0, BOUNDS.southwest, BOUNDS.southwest, null), 1e-3f);

        // a deferred square whose padding turns out wider than the view moves nothing
        int latitude = map.getCenter().getLatitudeE6();
        int longitude = map.getCenter().getLongitudeE6();
        float zoom = container.getCameraZoom();
        // A 0 by 0 layout removes the size again so the next square move is deferred. Its 600
        // padding proves too wide only after layout, and centre and zoom must then stay unchanged.
        view.layout(0, 0, 0, 0);
        square.squarePadding = 600;
        move(square);
        layOut();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertCenter(latitude, longitude);
        assertEquals(zoom, container.getCameraZoom(), 1e-4f);
        DoublePoint origin = container.geoPointToWorld(new GeoPoint(0, 0), null);
        // geoPointToWorld puts (0, 0) at 134217728, which is 2^27, on both axes.
        assertEquals(134217728, origin.x, 1);
        assertEquals(134217728, origin.y, 1);
    }
}
