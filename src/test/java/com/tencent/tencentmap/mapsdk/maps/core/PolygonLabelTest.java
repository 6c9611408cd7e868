/*
 * Tests PolygonLabel against a MapView built from default options. Creating a label registers it
 * as a drawable and pushes its corners to the map's polygon table. Drawing projects the corners
 * and then the label box, and hiding or disposing removes the pushed polygon. The second test
 * checks the bounds rectangle and the sample points used to place a label. Coordinates are
 * GeoPoints in degrees times 1e6, latitude first.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.tencent.map.lib.basemap.data.DoublePoint;
import com.tencent.map.lib.basemap.data.GeoPoint;
import com.tencent.map.lib.element.PolygonInfo;
import com.tencent.tencentmap.mapsdk.maps.MapOptions;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonLabelProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolygonLabelTest {
    private final MapView mapView = new MapView(RuntimeEnvironment.getApplication(), new MapOptions(null, null));

    private PolygonLabel polygon(String text, GeoPoint... corners) {
        // Each label gets a copy of the corners in a new list and black text, 0xFF000000 as ARGB.
        return new PolygonLabel(mapView, new PolygonLabelOptions(new ArrayList<GeoPoint>(Arrays.asList(corners)), new PolygonLabelProperty(text, 0xFF000000L)));
    }

    @Test
    public void labelledPolygonIsPushedDrawnWithItsLabelPlacedInsideHiddenAndDisposed() {
        PolygonLabel label = polygon("门店A", new GeoPoint(39900000, 116300000), new GeoPoint(39900000, 116500000),
                new GeoPoint(40000000, 116500000), new GeoPoint(40000000, 116300000));
        MapController map = mapView.getMap();
        assertTrue(mapView.getMapContext().drawables.contains(label));
        // The pushed PolygonInfo stores longitude as x and latitude as y, so the first corner
        // (39.9N, 116.3E) appears as x 116300000, y 39900000.
        PolygonInfo pushed = map.polygons.get(label.getOverlayId());
        assertEquals(4, pushed.points.length);
        assertEquals(116300000, pushed.points[0].x);
        assertEquals(39900000, pushed.points[0].y);

        final List<GeoPoint> projected = new ArrayList<GeoPoint>();
        Projection projection = new Projection() {
            @Override
            public DoublePoint toScreenLocation(GeoPoint point) {
                projected.add(new GeoPoint(point));
                // Records every point asked for, then maps longitude/1000 to screen x and minus
                // latitude/1000 to screen y, so north is up on screen.
                return new DoublePoint(point.getLongitudeE6() / 1000.0, -point.getLatitudeE6() / 1000.0);
            }
        };
        label.onMapChange(MapConstants.MapChange.CHANGED);
        label.draw(null, projection, null);
        // Draw is expected to project the four polygon corners first and then four corners of the
        // label box, so entries 4 and 6 are opposite corners of that box.
        assertEquals("size check, then the label's box", 8, projected.size());
        GeoPoint boxCorner = projected.get(4);
        GeoPoint opposite = projected.get(6);
        double centreLat = (boxCorner.getLatitudeE6() + opposite.getLatitudeE6()) / 2.0;
        double centreLng = (boxCorner.getLongitudeE6() + opposite.getLongitudeE6()) / 2.0;
        assertTrue(centreLat > 39900000 && centreLat < 40000000);
        assertTrue(centreLng > 116300000 && centreLng < 116500000);
        // The rectangle is 100000 E6 units high, so a box reaching its nearest edge from the
        // centre has a half-height of 50000, allowed within 2.
        assertEquals("the box reaches the nearest edge: half the polygon's height",
                50000, Math.abs(boxCorner.getLatitudeE6() - opposite.getLatitudeE6()) / 2, 2);
        label.onMapChange(MapConstants.MapChange.CHANGED);

        // Drawing while invisible is expected to remove the pushed polygon and reset the overlay
        // id to -1. A refresh after setVisible(true) pushes it again.
        label.setVisible(false);
        label.draw(null, projection, null);
        assertTrue(map.polygons.isEmpty());
        assertEquals(-1, label.getOverlayId());
        label.setVisible(true);
        label.refresh();
        assertEquals(1, map.polygons.size());

        label.dispose();
        assertTrue(map.polygons.isEmpty());
        assertFalse(mapView.getMapContext().drawables.contains(label));
    }

    @Test
    public void boundsAreInvertedAndSamplesLieInsideThePolygon() {
        PolygonLabel triangle = polygon("", new GeoPoint(39900000, 116300000), new GeoPoint(39900000, 116500000), new GeoPoint(40000000, 116500000));
        // getBounds puts the largest longitude in left and the largest latitude in top, so left >
        // right and top > bottom.
        assertEquals(new Rect(116500000, 40000000, 116300000, 39900000), triangle.getBounds());

        List<GeoPoint> samples = triangle.buildSamplePoints();
        // The square yields 49 samples, and the triangle covers half of the same box, so only part
        // of those candidates remain.
        assertTrue(samples.size() > 0 && samples.size() < 49);
        for (GeoPoint sample : samples) {
            double north = sample.getLatitudeE6() - 39900000;
            double east = sample.getLongitudeE6() - 116300000;
            // The triangle has corners SW, SE and NE, so an inside point is north of the south
            // edge and under the diagonal. Since the box is 100000 high and 200000 wide, that
            // means north <= east / 2.
            assertTrue(sample.getLatitudeE6() + "," + sample.getLongitudeE6(), north >= 0 && north <= east / 2 && east <= 200000);
        }

        PolygonLabel square = polygon("", new GeoPoint(39900000, 116300000), new GeoPoint(39900000, 116500000),
                new GeoPoint(40000000, 116500000), new GeoPoint(40000000, 116300000));
        assertEquals(49, square.buildSamplePoints().size());
    }
}
