/*
 * Draws a polygon on the map and works out where a text label should sit inside it. The
 * constructor registers the object with the renderer and hands the polygon to the map through
 * updateOverlay. After that, draw keeps the polygon in sync and removes it while hidden. On the
 * first draw where the text is non-empty and the polygon spans more than 5 screen units both ways,
 * draw tries once to create the label and then binds it to the polygon's id. Placement chains
 * toSegments, boundingBox, findCenterPoint, buildSamplePoints, containsPoint and nearestEdgePoint:
 * of up to 49 grid samples inside the polygon, the one farthest from the edges becomes the label
 * center. placeLabel stores the resulting box in bounds, and updateLabel needs that box, so map
 * changes can only refresh a label after a draw has placed it.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;

import com.tencent.map.lib.MapRenderer;
import com.tencent.map.lib.basemap.data.DoublePoint;
import com.tencent.map.lib.basemap.data.GeoPoint;
import com.tencent.map.lib.element.PolygonInfo;
import com.tencent.map.lib.util.StringUtil;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.PolygonLabelProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Represents a polygon label.
 */
public class PolygonLabel extends BaseOverlay implements Drawable, Clickable{
    /**
     * Polygon description handed to the map. Its id is the map's handle: addPolygon sets it, and
     * it is reset to -1 whenever the polygon is removed while hidden.
     */
    PolygonInfo overlayOptions;
    private MapView mapView;
    /**
     * Vertices in E6 degrees. They are the one source for the drawn polygon, the bounds, the
     * inside test and the edge list, and dispose clears them.
     */
    private List<GeoPoint> points;
    /**
     * Result of the first successful getBounds call, returned unchanged by every later call.
     */
    private Rect cachedBounds;
    /**
     * Set after the first createLabel attempt whether or not it produced a label, so draw tries
     * only once until dispose resets it.
     */
    private boolean labelCreated;
    /**
     * Guards the call that binds the label to the polygon's overlay id so that it runs once.
     */
    private boolean labelShown;
    private Label label;
    private String labelText;
    /**
     * Empty array used only as a monitor; createLabel, updateLabel and dispose lock on it when
     * creating or releasing textCache.
     */
    private byte[] lock = {};
    /**
     * Created lazily by the first createLabel or updateLabel call and released by dispose.
     */
    private TextCache textCache = null;
    private PolygonLabelProperty labelInfo;
    private MapRenderer mapRenderer;

    /**
     * Holds the label's text bitmap and paint, together with size limits and a glyph lookup table.
     */
    private static class TextCache {
        private Bitmap bitmap  = null;
        private TextPaint paint = null;
        private int maxWidth  = 900;
        private int maxHeight = 180;
        private int lastLevel = -1;

        private HashMap<String, Integer> glyphIndex = new HashMap<String, Integer>();

        /**
         * Recycles only a live bitmap and then drops the reference, so a second call does nothing.
         */
        void recycleBitmap() {
            if (bitmap != null && !(bitmap.isRecycled())) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    /**
     * One directed polygon edge from endpoints[0] to endpoints[1], consumed by the distance and
     * circle tests in nearestEdgePoint.
     */
    private class Segment{
        LatLng[] endpoints = new LatLng[2];
        Segment(LatLng start, LatLng end){
            endpoints[0] = start;
            endpoints[1] = end;
        }

        @Override
        public String toString() {
            // Joins the two endpoints with four spaces.
            return endpoints[0].toString() + "    " + endpoints[1].toString();
        }
    }

    /**
     * Label anchor in E6 degrees. placeLabel overwrites it with the middle of the placement box,
     * and the label options use it as their position.
     */
    private GeoPoint center = new GeoPoint();
    /**
     * Placement box in E6 degrees around the chosen center, oriented like getBounds with left
     * above right and top above bottom. It stays null until placeLabel runs, which updateLabel
     * checks for.
     */
    private Rect bounds;

    /**
     * Get the maximum bounding rectangle of the region which contains all points of this polygon.
     *
     * @return the maximum bounding rectangle
     */
    public Rect getBounds() {
        // The scan keeps the largest longitude in left, the smallest in right, the largest
        // latitude in top and the smallest in bottom. The Rect is therefore reversed on both axes,
        // and width() and height() come out negative or zero, which is why buildSamplePoints takes
        // absolute values. For vertices (lat 10, lng 20) and (lat 30, lng 5) the result is left
        // 20, top 30, right 5, bottom 10. An empty or null list gives null, and null is not
        // cached.
        if (cachedBounds != null) {
            return cachedBounds;
        }
        if (points == null || points.isEmpty()) return null;
        int top = points.get(0).getLatitudeE6();
        int left = points.get(0).getLongitudeE6();
        int bottom = top;
        int right = left;
        int index, len = points.size();
        GeoPoint curPoint;
        for (index = 1; index < len; ++index) {
            curPoint = points.get(index);
            int lat = curPoint.getLatitudeE6();
            int lng = curPoint.getLongitudeE6();
            left = Math.max(left, lng);
            right = Math.min(right, lng);
            top = Math.max(top, lat);
            bottom = Math.min(bottom, lat);
        }
        cachedBounds = new Rect(left, top, right, bottom);
        return cachedBounds;
    }

    /**
     * Create a polygon label with a new PolygonLabelOptions
     *
     * @param polygonLabelOptions specifies the polygonLabelOptions of this polygon label
     */
    public PolygonLabel(MapView mapView, PolygonLabelOptions polygonLabelOptions) {
        // The object is added to the renderer before updateOverlay runs. updateOverlay itself does
        // nothing for fewer than three points.
        this.mapView = mapView;
        this.overlayOptions = new PolygonInfo();
        this.points = polygonLabelOptions.getPoints();
        this.labelInfo = polygonLabelOptions.getPolyLabelProp();
        this.mapRenderer = mapView.getMapContext();
        this.mapRenderer.addOverlay((Drawable) this);
        updateOverlay();
    }

    /**
     * Any change other than NO_CHANGED re-projects the existing placement box. Nothing happens
     * after dispose, which nulls mapRenderer.
     */
    @Override
    public void onMapChange(MapConstants.MapChange level) {
        if (level == MapConstants.MapChange.NO_CHANGED ||
            mapRenderer == null) {
            return;
        }
        updateLabel(mapRenderer.getProjection());
    }

    /**
     * Builds a square around the most interior point that findCenterPoint found. The half-size
     * dist is added directly to the degree values before scaling to E6 and truncating to int. For
     * center lat 30, lng 120 and dist 0.01 it yields left 120010000, top 30010000, right
     * 119990000, bottom 29990000, the same reversed orientation getBounds uses. If no sample fell
     * inside the polygon, dist is 0 and the center stays at 0,0.
     */
    private Rect boundingBox(Segment[] segments) {
        LatLng centerPoint = new LatLng(0, 0);
        double dist = findCenterPoint(segments, centerPoint);
        return new Rect((int) ((centerPoint.longitude + dist) * 1e6), (int) ((centerPoint.latitude + dist) * 1e6),
                (int) ((centerPoint.longitude - dist) * 1e6), (int) ((centerPoint.latitude - dist) * 1e6));
    }

    /**
     * Returns null when disposed or when the text is empty. Otherwise it ensures the text cache
     * exists and lets placeLabel fill center and bounds. It then builds a non-flat label anchored
     * at its middle on center, taking the font image name from element 0 and the bitmap from
     * element 1 of the text image array. A missing or recycled bitmap yields null.
     */
    private Label createLabel(Projection projection) {
        if (mapRenderer == null) {
            return null;
        }

        String labelText = labelInfo.getText();
        if (StringUtil.isEmpty(labelText)) {
            return null;
        }

        Object[] textImageBitmap = null;
        synchronized (lock) {
            // Lazy creation happens under the same lock that dispose holds while recycling and
            // nulling the cache.
            if (textCache == null) {
                textCache = new TextCache();
            }
        }
        // Writes center and the bounds field as side effects, and the label position below depends
        // on them.
        placeLabel(labelText, center, projection);

        LabelOptions labelOptions = null;
        if ((null != textImageBitmap) && (textImageBitmap.length >= 2)) {
            final Bitmap bm = (Bitmap) textImageBitmap[1];
            if ((bm != null) && (!bm.isRecycled())) {
                labelOptions = new LabelOptions()
                        .flat(false)
                        .anchor(0.5f, 0.5f)
                        .position(center)
                        .fontImage((String) textImageBitmap[0], new Bitmap[]{bm})
                        .textColor((int) labelInfo.getTextColor());
            } else {
                return null;
            }
        } else {
            return null;
        }
        return new Label(labelOptions);
    }

    /**
     * Refreshes the label's font image for the current projection without moving it. It projects
     * the stored bounds again instead of searching for a new center, then either creates the label
     * or swaps the image on the existing one.
     */
    private void updateLabel(Projection projection) {
        // Until a draw has placed the label there are no bounds to place it in.
        if (mapRenderer==null || bounds == null) {
            return;
        }

        String labelText = labelInfo.getText();
        if (StringUtil.isEmpty(labelText)) {
            return;
        }

        Object[] textImageBitmap = null;
        synchronized (lock) {
            if (textCache == null) {
                textCache = new TextCache();
            }
        }
        // Reads bounds, which the early return above guarantees is set.
        placeLabelInBounds(labelText, projection);

        if ((null != textImageBitmap) && (textImageBitmap.length >= 2)) {
            final Bitmap bm = (Bitmap) textImageBitmap[1];
            if ((bm != null) && (!bm.isRecycled())) {
                // Only the first successful call creates the label; later calls just replace its
                // font image and keep the options it was built with.
                if (null == label) {
                    final LabelOptions labelOptions = new LabelOptions()
                            .flat(false)
                            .anchor(0.5f, 0.5f)
                            .position(center)
                            .fontImage((String) textImageBitmap[0], new Bitmap[]{bm});
                    label = new Label(labelOptions);
                } else {
                    label.updateFontImage((String) textImageBitmap[0], new Bitmap[]{bm});
                }
            }
        }
    }

    /**
     * Splits a packed ARGB int into the RGBA order the polygon description takes; 0x80FF0000 gives
     * [255, 0, 0, 128].
     */
    private int[] toRgbaArray(int color) {
        return new int[]{Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)};
    }

    /**
     * Pushes the polygon to the map. It skips the work when the polygon already has an id and
     * nothing is modified, and when there are fewer than three vertices.
     */
    private void updateOverlay() {
        if (overlayOptions.id >= 0 && !modified) {
            return;
        }
        if (points == null || points.size() <= 2) {
            return;
        }

        overlayOptions.fillColor = toRgbaArray(fillColor);

        overlayOptions.strokeColor = toRgbaArray(strokeColor);

        overlayOptions.strokeWidth = strokeWidth;
        overlayOptions.type = 1;

        overlayOptions.zIndex = getZIndex();

        // Each vertex becomes a Point with x as longitude E6 and y as latitude E6.
        int index, len = points.size();
        overlayOptions.points = new Point[len];
        GeoPoint curPoint;
        for(index = 0; index < len; ++index) {
            curPoint = points.get(index);
            overlayOptions.points[index] = new Point(curPoint.getLongitudeE6(),curPoint.getLatitudeE6());
        }

        // An id of -1 means the map does not hold the polygon, whether it was never added or was
        // removed by draw or redraw while hidden. In that case it is added and the returned id
        // kept; otherwise an existing polygon is updated only when modified.
        if (-1 == overlayOptions.id) {
            overlayOptions.id = mapView.getMap().addPolygon(overlayOptions);
        } else if (modified) {//是否被修改
            mapView.getMap().updatePolygon(overlayOptions);
        }
        mapView.getMap().requestRender();
        // Clearing the flag after pushing lets the early return above skip later calls until
        // something changes again.
        modified = false;
    }

    /**
     * Get the list of GeoPoint which works as the vertexes of this polygon
     *
     * @return the list of GeoPoint
     */
    public List<GeoPoint> getPoints() {
        return points;
    }

    /**
     * Intersects the polygon bounds with the label's clip rectangle by taking the larger left and
     * top and the smaller right and bottom. With no label, the all-zero rectangle takes part in
     * the intersection.
     */
    @Override
    public Rect getClipRect(Projection projection) {
        Rect rect = new Rect(0, 0, 0, 0);
        if(null != overlayOptions) {
            rect = getBounds();
        }
        Rect labelRect = new Rect(0, 0, 0, 0);
        if(null != label) {
            labelRect = label.getClipRect(projection);
        }
        Rect clipRect = new Rect();
        clipRect.left = Math.max(rect.left, labelRect.left);
        clipRect.top = Math.max(rect.top, labelRect.top);
        clipRect.right = Math.min(rect.right, labelRect.right);
        clipRect.bottom = Math.min(rect.bottom, labelRect.bottom);
        return clipRect;
    }

    /**
     * The order of checks matters. Hiding removes the polygon and resets its id, so a later
     * updateOverlay re-adds it. Empty text keeps only the polygon in sync. A polygon no wider or
     * taller than 5 screen units is neither refreshed nor labelled. Only after these checks is the
     * label created once, the polygon refreshed through redraw, and the label updated and bound to
     * the overlay id on its first shown frame.
     */
    public synchronized void draw(RenderState renderState, Projection projection, GL10 gl) {
        if (!isVisible()) {
            mapView.getMap().removePolygon(overlayOptions.id);
            overlayOptions.id = -1;
            return;
        }

        if(StringUtil.isEmpty(labelInfo.getText())){
            refresh();
            return;
        }

        if (!isLargeEnough(projection)) {
            return;
        }

        if (!labelCreated) {
            label = createLabel(projection);
            labelCreated = true;
        }

        redraw(gl);

        if (label != null) {
            label.onUpdate(renderState, projection);
            labelText = label.getLabelId() + "";
            if (!labelShown) {
                mapRenderer.bindLabelToOverlay(label.getLabelId(), getOverlayId());
                labelShown = true;
            }
        }
    }

    /**
     * Redraw this PolygonLabel
     *
     * @param gl a GL10 instance
     */
    @Override
    public void redraw(GL10 gl) {
        // Same hidden-state handling as draw, so a direct redraw also drops the polygon from the
        // map and marks it for re-adding.
        if (!isVisible()) {
            mapView.getMap().removePolygon(overlayOptions.id);
            overlayOptions.id = -1;
            return;
        }
        refresh();
    }

    /**
     * Set visibility of this polygon label
     *
     * @param visibility specifies the visibility after calling this method
     */
    @Override
    public void setVisible(boolean visibility) {
        // Requesting a render lets the next draw apply the change: draw removes the polygon while
        // hidden, and updateOverlay re-adds it once shown.
        visible = visibility;
        mapView.getMap().requestRender();
    }

    /**
     * Decide whether the polygon label is visible
     *
     * @return true if this polygon label is visible, otherwise false
     */
    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Always reports the tap as not handled; onTouchEvent below does the same for touches.
     */
    @Override
    public boolean onTap(float x, float y) {
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onTouchEvent(Projection projection, float x, float y) {
        return false;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onUpdate(RenderState renderState, Projection projection) {
    }

    /**
     * gets the overlay id mapped to this object
     *
     * @return the overlay id
     */
    public int getOverlayId() {
        // Gives -1 when there is no polygon description or when the polygon has been removed from
        // the map while hidden.
        if (overlayOptions == null) {
            return -1;
        }
        return overlayOptions.id;
    }

    /**
     * dispose the resource occupied by this object
     */
    @Override
    public void dispose() {
        // Unregistering comes first, before the fields that draw reads are cleared. The bitmap is
        // recycled under the lock that guards the cache's creation. The label is removed from the
        // renderer before mapRenderer is nulled, because that reference is needed for the removal.
        mapRenderer.removeOverlay((Drawable) this);
        if (overlayOptions != null) {
            mapView.getMap().removePolygon(overlayOptions.id);
        }
        if (points != null) {
            points.clear();
            points = null;
        }
        mapView = null;
        synchronized (lock) {
            if (null != textCache) {
                textCache.recycleBitmap();
                textCache = null;
            }
        }
        if (null != label) {
            mapRenderer.removeOverlay(label);
            label = null;
        }
        mapRenderer = null;
        labelCreated = false;
    }

    /**
     * Tells the overlay mapped to this object to update
     */
    public void refresh() {
        // Delegates entirely; the checks in updateOverlay decide whether the map is touched.
        updateOverlay();
    }

    /**
     * Twice the signed area of the triangle (x1,y1), (x2,y2), (x3,y3); zero means the points are
     * collinear. For (0,0), (2,0), (0,2) it gives 4.
     */
    private double crossProduct(double x1, double y1, double x2, double y2, double x3, double y3) {
        return (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1);
    }

    /**
     * Starts from the edge closest to centerPoint, copies its endpoints into start and end, and
     * drops a perpendicular foot from centerPoint onto that edge. It then steps along the line
     * through centerPoint and the foot. At each step it tests whether a circle with radius equal
     * to that step's distance to the foot meets any edge. The last step that met no edge goes into
     * pointReturn and its radius is returned. If the first step already meets an edge, that step
     * and its radius are used. It needs at least one segment.
     */
    private double nearestEdgePoint(LatLng centerPoint, Segment[] segments, LatLng pointReturn) {
        int index;
        int len = segments.length;
        Segment segment;
        LatLng segmentStart, segmentEnd;
        LatLng start = new LatLng(0, 0);
        LatLng end = new LatLng(0, 0);
        LatLng foot;
        segment = segments[0];
        segmentStart = segment.endpoints[0];
        segmentEnd = segment.endpoints[1];
        double candidateDist = GeoUtil.distanceToSegment(centerPoint, segmentStart, segmentEnd);
        double dist = candidateDist;
        int d;
        start.latitude = segmentStart.latitude;
        start.longitude = segmentStart.longitude;
        end.latitude = segmentEnd.latitude;
        end.longitude = segmentEnd.longitude;
        for(index = 1; index < len;  ++index) {
            segment = segments[index];
            segmentStart = segment.endpoints[0];
            segmentEnd = segment.endpoints[1];
            dist = GeoUtil.distanceToSegment(centerPoint, segmentStart, segmentEnd);
            if (dist < candidateDist) {
                start.latitude = segmentStart.latitude;
                start.longitude = segmentStart.longitude;
                end.latitude = segmentEnd.latitude;
                end.longitude = segmentEnd.longitude;
                candidateDist = dist;
            }
        }
        foot = GeoUtil.perpendicularFoot(centerPoint, start, end);

        d = 0;
        LatLng candidatePoint = new LatLng(0, 0);
        boolean touchesEdge = false;
        int attempts = 0;
        double verticalDist = 0;
        double helperDist = 0;
        // Move away from the nearest edge in steps of 5 until the circle around the point touches an edge
        while (!touchesEdge) {
            LatLng stepPoint = GeoUtil.offsetAlongLine(centerPoint, foot, d);
            helperDist = GeoUtil.distance(stepPoint, foot);
            for (int i = 0; i < len; ++i) {
                Segment edge = segments[i];
                LatLng edgeStart = edge.endpoints[0];
                LatLng edgeEnd = edge.endpoints[1];
                touchesEdge = GeoUtil.circleIntersectsSegment(stepPoint, helperDist, edgeStart, edgeEnd);
                if (touchesEdge) {
                    break;
                }
            }

            // No edge touched, so this step becomes the best so far and d advances by 5.
            if (!touchesEdge) {
                candidatePoint.latitude = stepPoint.latitude;
                candidatePoint.longitude = stepPoint.longitude;
                d += 5;
            } else if (attempts == 0) {
                candidatePoint.latitude = stepPoint.latitude;
                candidatePoint.longitude = stepPoint.longitude;
            } else {
                // keep the distance of the last step that touched no edge
                helperDist = verticalDist;
            }
            // verticalDist always ends as the radius paired with candidatePoint, because the else
            // branch above reset helperDist to the previous step's radius.
            attempts++;
            verticalDist = helperDist;
        }

        pointReturn.latitude = candidatePoint.latitude;
        pointReturn.longitude = candidatePoint.longitude;
        return verticalDist;
    }

    /**
     * A ray-crossing test on raw E6 integers. A point on any edge, the closing edge included,
     * counts as inside; otherwise an odd number of crossings means inside. Fewer than two vertices
     * give false.
     */
    private boolean containsPoint(GeoPoint point) {
        if (points == null || points.size() <= 1) {
            return false;
        }

        double px = point.getLongitudeE6();
        double py = point.getLatitudeE6();

        int n = points.size();
        double x1, y1, x2, y2;

        // Count the crossings of the segment from the point to x = 180 with every edge
        int cnt = 0;
        for (int i = 0; i < n - 1; ++i) {
            GeoPoint from = points.get(i);
            GeoPoint to = points.get(i + 1);
            x1 = from.getLongitudeE6();
            y1 = from.getLatitudeE6();
            x2 = to.getLongitudeE6();
            y2 = to.getLatitudeE6();

            if (isPointOnSegment(px, py, x1, y1, x2, y2)) {
                return true;
            }

            // Horizontal edges lie along the ray and are skipped, since counting them would add
            // crossings that never change sides.
            if (Math.abs(y2 - y1) < 0.000000001) {
                continue;
            }

            // When the ray passes exactly through a vertex, the edge counts only if that vertex is
            // its upper end. A shared vertex is thus counted once when the ray crosses there, and
            // zero or two times when it only touches. For edges (0,0)-(0,10) and (0,10)-(5,20),
            // with a ray at latitude 10 starting left of longitude 0, only the first edge counts.
            if (isPointOnSegment(x1, y1, px, py, 180, py)) {
                if (y1 > y2) cnt++;
            } else if (isPointOnSegment(x2, y2, px, py, 180, py)) {
                if (y2 > y1) cnt++;
            } else if (segmentsIntersect(x1, y1, x2, y2, px, py, 180, py)) {
                cnt++;
            }
        }

        // The closing edge, from the last vertex back to the first, is tested the same way outside
        // the loop.
        GeoPoint mpre = points.get(n - 1);
        GeoPoint mnext = points.get(0);
        x1 = mpre.getLongitudeE6();
        y1 = mpre.getLatitudeE6();
        x2 = mnext.getLongitudeE6();
        y2 = mnext.getLatitudeE6();
        if (isPointOnSegment(px, py, x1, y1, x2, y2)) {
            return true;
        }

        if (Math.abs(y2 - y1) >= 0.000000001) {
            if (isPointOnSegment(x1, y1, px, py, 180, py)) {
                if (y1 > y2) cnt++;
            } else if (isPointOnSegment(x2, y2, px, py, 180, py)) {
                if (y2 > y1) cnt++;
            } else if (segmentsIntersect(x1, y1, x2, y2, px, py, 180, py)) {
                cnt++;
            }
        }

        return cnt % 2 == 1;
    }

    /**
     * Solves both segments in parametric form. dAO is the cross product of the two directions and
     * is zero for parallel or collinear segments, which are reported as not intersecting. r and s
     * are the positions along each segment, and both within [0, 1] means the segments meet,
     * endpoints included. For (0,0)-(2,2) and (0,2)-(2,0), dAO is -8 and r = s = 0.5, the crossing
     * at (1,1).
     */
    private boolean segmentsIntersect(double a1, double b1,double a2, double b2, double a3, double b3, double a4, double b4) {
        double dAO = (a2 - a1) * (b4 - b3) - (b2 - b1) * (a4 - a3);
        if(dAO == 0) {
            return false;
        }
        double r = ((b1 - b3) * (a4 - a3) - (a1 - a3) * (b4 - b3)) / dAO;
        double s = ((b1 - b3) * (a2 - a1) - (a1 - a3) * (b2 - b1)) / dAO;
        return (r >= 0 && r <= 1) && (s >= 0 && s <= 1);
    }

    /**
     * Turns the vertex list into a closed ring, so n vertices give n edges, the last joining
     * vertex n-1 back to vertex 0. It needs at least one vertex; with exactly one, the only edge
     * starts and ends there.
     */
    private Segment[] toSegments() {
        List<GeoPoint> gPoints = getPoints();
        List<LatLng> lPoints = CoordinateConverter.toLatLngList(gPoints);
        int len = gPoints.size();
        int index;
        List<Segment> segments = new ArrayList<Segment>();
        for (index = 0; index < len - 1; ++index) {
            segments.add(new Segment(lPoints.get(index), lPoints.get(index + 1)));
        }
        segments.add(new Segment(lPoints.get(len - 1), lPoints.get(0)));
        return segments.toArray(new Segment[segments.size()]);
    }

    /**
     * Runs nearestEdgePoint from every inside sample and keeps the result with the greatest
     * clearance, the earliest winning ties. A NaN distance competes as zero. With no samples it
     * returns 0 and leaves centerPoint as it was.
     */
    private double findCenterPoint(Segment[] segments, LatLng centerPoint) {
        List<GeoPoint> points = buildSamplePoints();
        if (points == null || points.isEmpty()) {
            return 0;
        }
        List<LatLng> latlngs = CoordinateConverter.toLatLngList(points);
        if (latlngs == null || latlngs.isEmpty()) {
            return 0;
        }
        int len = latlngs.size();
        LatLng[] centerPointReturns = new LatLng[len];
        double[] distReturns = new double[len];
        for (int i = 0; i < len; i++) {
            centerPointReturns[i] = new LatLng(0, 0);
            distReturns[i] = nearestEdgePoint(latlngs.get(i), segments, centerPointReturns[i]);
            if (Double.isNaN(distReturns[i])) {
                distReturns[i] = 0;
            }
        }
        double maxDist = distReturns[0];
        int maxIndex = 0;
        for (int i = 1; i < len; ++i) {
            if (distReturns[i] > maxDist) {
                maxIndex = i;
                maxDist = distReturns[i];
            }
        }
        centerPoint.latitude = centerPointReturns[maxIndex].latitude;
        centerPoint.longitude = centerPointReturns[maxIndex].longitude;
        return distReturns[maxIndex];
    }

    /**
     * Recomputes the interior box from scratch and stores it in bounds, then moves centerPoint to
     * the box middle. It projects the four corners to the screen and measures the text against
     * their screen extent. centerY and centerX average the two edges, so the reversed orientation
     * does not matter.
     */
    private int placeLabel(String labelText, GeoPoint centerPoint, Projection projection) {
        final Segment[] segments = toSegments();
        bounds = boundingBox(segments);
        centerPoint.setLatitudeE6(bounds.centerY());
        centerPoint.setLongitudeE6(bounds.centerX());

        final GeoPoint leftTop = new GeoPoint(bounds.top, bounds.left);
        final GeoPoint rightTop = new GeoPoint(bounds.top, bounds.right);
        final GeoPoint rightBottom = new GeoPoint(bounds.bottom, bounds.right);
        final GeoPoint leftBottom = new GeoPoint(bounds.bottom, bounds.left);

        DoublePoint[] result = new DoublePoint[4];
        result[0] = projection.toScreenLocation(leftTop);
        result[1] = projection.toScreenLocation(rightTop);
        result[2] = projection.toScreenLocation(rightBottom);
        result[3] = projection.toScreenLocation(leftBottom);
        DoublePoint[] extent = extentOf(result);
        return measureText(new Rect((int) extent[0].x, (int) extent[0].y, (int) extent[1].x, (int) extent[1].y), labelText);
    }

    /**
     * True when the point is collinear within 1e-9 and inside the segment's bounding box on both
     * axes. Each product there is zero or negative only when the coordinate lies between the two
     * ends. Point (1,1) against (0,0)-(2,2) gives cross 0 and products -1 and -1, so it is on the
     * segment.
     */
    private boolean isPointOnSegment(double px, double py, double x1, double y1, double x2, double y2) {
        if (Math.abs(crossProduct(px, py, x1, y1, x2, y2)) < 0.000000001
                && (px - x1) * (px - x2) <= 0 && (py - y1) * (py - y2) <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the minimum and maximum corners of the points, which normalises projected corners
     * whatever the screen axis directions. (10,50), (40,50), (40,20), (10,20) give (10,20) and
     * (40,50). The array must not be empty.
     */
    private DoublePoint[] extentOf(DoublePoint[] pointIn) {
        final int size = pointIn.length;
        double minX = pointIn[0].x;
        double minY = pointIn[0].y;
        double maxX = pointIn[0].x;
        double maxY = pointIn[0].y;

        for (int i = 1; i < size; ++i) {
            double xTmp = pointIn[i].x;
            double yTmp = pointIn[i].y;
            if (xTmp < minX) minX = xTmp;
            if (xTmp > maxX) maxX = xTmp;
            if (yTmp < minY) minY = yTmp;
            if (yTmp > maxY) maxY = yTmp;
        }

        DoublePoint[] pointsOut = new DoublePoint[]{
                new DoublePoint(minX, minY),
                new DoublePoint(maxX, maxY)
        };

        return pointsOut;
    }

    /*
     * Retrieves the sample positions inside the polygon that are candidates for the label center
     */
    public List<GeoPoint> buildSamplePoints() {
        // Lays a 7 by 7 grid over the bounds and keeps the points containsPoint accepts, so the
        // list holds 0 to 49 entries. Left is the largest longitude and top the largest latitude,
        // so subtracting fractions of the absolute width and height moves inward. With left 1000
        // and right 0, the sampled longitudes are 875, 750, 625, 500, 375, 250 and 175. Each row
        // below fixes one longitude and walks down the latitudes by the same fractions.
        List<GeoPoint> sampleSet = new ArrayList<GeoPoint>(49);
        Rect outerRect = getBounds();
        int targetLeft = outerRect.left;
        int targetRight = outerRect.right;
        int targetTop = outerRect.top;
        int targetBottom = outerRect.bottom;
        int deltaX = Math.abs(outerRect.width());
        int deltaY = Math.abs(outerRect.height());
        double rect2Left = targetLeft - deltaX * 0.125;
        double rect2Right = targetRight + deltaX * 0.125;
        double rect2Top = targetTop - deltaY * 0.125;
        double rect2Bottom = targetBottom + deltaY * 0.125;

        double rect3Left = targetLeft - deltaX * 0.25;
        double rect3Right = targetRight + deltaX * 0.25;
        double rect3Top = targetTop - deltaY * 0.25;
        double rect3Bottom = targetBottom + deltaY * 0.25;

        double rect4Left = targetLeft - deltaX * 0.375;
        double rect4Right = targetRight + deltaX * 0.375;
        double rect4Top = targetTop - deltaY * 0.375;
        double rect4Bottom = targetBottom + deltaY * 0.375;

        double rect5Left = targetLeft - deltaX * 0.5;
        double rect5Right = targetRight + deltaX * 0.5;
        double rect5Top = targetTop - deltaY * 0.5;
        double rect5Bottom = targetBottom + deltaY * 0.5;

        double rect6Left = targetLeft - deltaX * 0.625;
        double rect6Right = targetRight + deltaX * 0.625;
        double rect6Top = targetTop - deltaY * 0.625;
        double rect6Bottom = targetBottom + deltaY * 0.625;

        double rect7Left = targetLeft - deltaX * 0.75;
        double rect7Right = targetRight + deltaX * 0.75;
        double rect7Top = targetTop - deltaY * 0.75;
        double rect7Bottom = targetBottom + deltaY * 0.75;

        double rect8Left = targetLeft - deltaX * 0.825;
        double rect8Right = targetRight + deltaX * 0.825;
        double rect8Top = targetTop - deltaY * 0.825;
        double rect8Bottom = targetBottom + deltaY * 0.825;
        GeoPoint point;

        // Row 1
        point = new GeoPoint((int) rect2Top, (int) rect2Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect3Top, (int) rect2Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect4Top, (int) rect2Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect5Top, (int) rect2Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect6Top, (int) rect2Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect7Top, (int) rect2Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect8Top, (int) rect2Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }

        // Row 2
        point = new GeoPoint((int) rect2Top, (int) rect3Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect3Top, (int) rect3Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect4Top, (int) rect3Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect5Top, (int) rect3Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect6Top, (int) rect3Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect7Top, (int) rect3Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect8Top, (int) rect3Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }

        // Row 3
        point = new GeoPoint((int) rect2Top, (int) rect4Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect3Top, (int) rect4Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect4Top, (int) rect4Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect5Top, (int) rect4Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect6Top, (int) rect4Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect7Top, (int) rect4Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect8Top, (int) rect4Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }

        // Row 4
        point = new GeoPoint((int) rect2Top, (int) rect5Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect3Top, (int) rect5Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect4Top, (int) rect5Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect5Top, (int) rect5Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect6Top, (int) rect5Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect7Top, (int) rect5Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect8Top, (int) rect5Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }

        // Row 5
        point = new GeoPoint((int) rect2Top, (int) rect6Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect3Top, (int) rect6Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect4Top, (int) rect6Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect5Top, (int) rect6Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect6Top, (int) rect6Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect7Top, (int) rect6Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect8Top, (int) rect6Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }

        // Row 6
        point = new GeoPoint((int) rect2Top, (int) rect7Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect3Top, (int) rect7Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect4Top, (int) rect7Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect5Top, (int) rect7Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect6Top, (int) rect7Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect7Top, (int) rect7Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect8Top, (int) rect7Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }

        // Row 7
        point = new GeoPoint((int) rect2Top, (int) rect8Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect3Top, (int) rect8Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect4Top, (int) rect8Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect5Top, (int) rect8Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect6Top, (int) rect8Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect7Top, (int) rect8Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        point = new GeoPoint((int) rect8Top, (int) rect8Left);
        if (containsPoint(point)) {
            sampleSet.add(point);
        }
        return sampleSet;
    }

    /**
     * Returns 1 for every rectangle and text.
     */
    private int measureText(Rect rect, String labelText) {
        int length = 1;
        return length;
    }

    /**
     * Does the same projection and measurement as the tail of placeLabel, but reuses the stored
     * bounds instead of searching for a new center, so bounds must already be set.
     */
    private int placeLabelInBounds(String labelText, Projection projection) {
        final GeoPoint leftTop = new GeoPoint(bounds.top, bounds.left);
        final GeoPoint rightTop = new GeoPoint(bounds.top, bounds.right);
        final GeoPoint rightBottom = new GeoPoint(bounds.bottom, bounds.right);
        final GeoPoint leftBottom = new GeoPoint(bounds.bottom, bounds.left);
        DoublePoint[] result = new DoublePoint[4];
        result[0] = projection.toScreenLocation(leftTop);
        result[1] = projection.toScreenLocation(rightTop);
        result[2] = projection.toScreenLocation(rightBottom);
        result[3] = projection.toScreenLocation(leftBottom);
        DoublePoint[] extent = extentOf(result);
        return measureText(new Rect((int) extent[0].x, (int) extent[0].y, (int) extent[1].x, (int) extent[1].y), labelText);
    }

    /**
     * Projects the corners of the polygon's lat/lng bounds and requires the screen extent to
     * exceed 5 units on both axes; a 4 by 100 extent fails. The corners pass through extentOf, so
     * the reversed bounds orientation does not affect the result.
     */
    private boolean isLargeEnough(Projection projection) {
        boolean enough = false;
        if (null != overlayOptions) {
            Rect screenRect = getBounds();
            final GeoPoint p1 = new GeoPoint(screenRect.top, screenRect.left);
            final GeoPoint p2 = new GeoPoint(screenRect.bottom, screenRect.right);
            final GeoPoint p3 = new GeoPoint(screenRect.bottom, screenRect.left);
            final GeoPoint p4 = new GeoPoint(screenRect.top, screenRect.right);
            DoublePoint[] corners = new DoublePoint[]{
                    projection.toScreenLocation(p1),
                    projection.toScreenLocation(p2),
                    projection.toScreenLocation(p3),
                    projection.toScreenLocation(p4)};
            DoublePoint[] extent = extentOf(corners);
            screenRect = new Rect((int) extent[0].x, (int) extent[0].y, (int) extent[1].x, (int) extent[1].y);
            if (Math.abs(screenRect.width()) > 5 && Math.abs(screenRect.height()) > 5) {
                enough = true;
            }
        }
        return enough;

    }
}
