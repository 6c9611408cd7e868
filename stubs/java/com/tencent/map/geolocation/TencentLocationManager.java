/*
 * Stand-in for the Tencent location SDK's manager (the SDK is not served). It reports the
 * location the host's LocationManager has: the last known fix at once, then each new fix of the
 * GPS and network providers, on the main thread, with the address the host's Geocoder finds for
 * it. requestLocationUpdates answers 0, or 1 when the app lacks the location permission.
 */
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TencentLocationManager {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static TencentLocationManager instance;
    private final Context context;
    private final LocationManager locationManager;
    private final Map<TencentLocationListener, LocationListener> listeners = new HashMap<TencentLocationListener, LocationListener>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private TencentLocationManager(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TencentLocationManager(context);
        }
        return instance;
    }

    /**
     * Only the request's interval is used here. Its request level is ignored, and every fix is
     * geocoded. The Tencent SDK instead uses the request level to decide how much address detail a
     * fix carries.
     */
    public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        removeUpdates(listener);
        LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                report(listener, location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            Location last = null;
            for (String provider : PROVIDERS) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
                    Location known = locationManager.getLastKnownLocation(provider);
                    if (known != null && (last == null || known.getTime() > last.getTime())) {
                        last = known;
                    }
                }
            }
            listeners.put(listener, forward);
            if (last != null) {
                final Location fix = last;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listeners.containsKey(listener)) {
                            report(listener, fix);
                        }
                    }
                });
            }
            return 0;
        } catch (SecurityException e) {
            return 1;
        }
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            locationManager.removeUpdates(forward);
        }
    }

    private void report(TencentLocationListener listener, Location location) {
        Address address = null;
        try {
            List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                address = found.get(0);
            }
        } catch (Exception e) {
            address = null;
        }
        listener.onLocationChanged(new TencentLocation(location, address), TencentLocation.ERROR_OK, "OK");
    }
}
