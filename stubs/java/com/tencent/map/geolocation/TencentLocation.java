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
        return address == null ? "" : text(address.getCountryName());
    }

    public String getProvince() {
        return address == null ? "" : text(address.getAdminArea());
    }

    public String getCity() {
        return address == null ? "" : text(address.getLocality());
    }

    public String getDistrict() {
        return address == null ? "" : text(address.getSubLocality());
    }

    public String getTown() {
        return address == null ? "" : text(address.getSubAdminArea());
    }

    public String getVillage() {
        return address == null ? "" : text(address.getFeatureName());
    }

    public String getStreet() {
        return address == null ? "" : text(address.getThoroughfare());
    }

    public String getStreetNo() {
        return address == null ? "" : text(address.getSubThoroughfare());
    }

    /** The nearest place: the first address line, when the Geocoder gives one. */
    public List<TencentPoi> getPoiList() {
        List<TencentPoi> pois = new ArrayList<TencentPoi>();
        if (address != null && address.getMaxAddressLineIndex() >= 0) {
            pois.add(new TencentPoi(address.getAddressLine(0)));
        }
        return pois;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
