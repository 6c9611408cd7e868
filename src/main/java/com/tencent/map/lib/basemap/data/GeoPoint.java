package com.tencent.map.lib.basemap.data;

/**
 * A point on the map in millionths of a degree. x is the latitude and y the longitude, the order
 * the camera code passes positions in.
 */
public class GeoPoint {
    private int latitudeE6;
    private int longitudeE6;

    public GeoPoint() {
    }

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public GeoPoint(GeoPoint other) {
        this(other.latitudeE6, other.longitudeE6);
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public void setLatitudeE6(int latitudeE6) {
        this.latitudeE6 = latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }

    public void setLongitudeE6(int longitudeE6) {
        this.longitudeE6 = longitudeE6;
    }

    public int getX() {
        return latitudeE6;
    }

    public int getY() {
        return longitudeE6;
    }

    @Override
    public String toString() {
        return latitudeE6 + "," + longitudeE6;
    }
}
