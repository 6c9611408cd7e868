/*
 * Stand-in for the Tencent location SDK's fix (the SDK is not served): a position from the host's
 * LocationManager, with the address parts the host's Geocoder gives for it.
 */
package com.tencent.map.geolocation;

import android.location.Address;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class TencentLocation {
    public static final int ERROR_OK = 0;

    private final Location location;
    private final Address address;

    public TencentLocation(Location location, Address address) {
        this.location = location;
        this.address = address;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public double getAltitude() {
        return location.getAltitude();
    }

    public float getAccuracy() {
        return location.getAccuracy();
    }

    public String getNation() {
        return text(address == null ? null : address.getCountryName());
    }

    public String getProvince() {
        return text(address == null ? null : address.getAdminArea());
    }

    public String getCity() {
        return text(address == null ? null : address.getLocality());
    }

    public String getDistrict() {
        return text(address == null ? null : address.getSubLocality());
    }

    public String getTown() {
        return text(address == null ? null : address.getSubAdminArea());
    }

    public String getVillage() {
        return text(address == null ? null : address.getFeatureName());
    }

    public String getStreet() {
        return text(address == null ? null : address.getThoroughfare());
    }

    public String getStreetNo() {
        return text(address == null ? null : address.getSubThoroughfare());
    }

    /** The nearest place: the first address line, when the Geocoder gives one. */
    public List<TencentPoi> getPoiList() {
        List<TencentPoi> pois = new ArrayList<TencentPoi>();
        if (address != null && address.getMaxAddressLineIndex() >= 0) {
            pois.add(new TencentPoi(address.getAddressLine(0)));
        }
        return pois;
    }

    /** A part the host's Geocoder lacks is "Unknown", as the callers expect. */
    private static String text(String s) {
        return s == null || s.isEmpty() ? "Unknown" : s;
    }
}
