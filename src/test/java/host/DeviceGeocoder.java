package host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Host setting: the device's geocoder. Robolectric's own keeps its answers per Geocoder object,
 * so a device-wide answer can't be set up; this one answers every Geocoder with the addresses the
 * device was given (setAddresses), nearest first.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    private static List<Address> addresses = new ArrayList<Address>();

    public static void setAddresses(List<Address> known) {
        addresses = new ArrayList<Address>(known);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<Address>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }

    @Resetter
    public static void reset() {
        addresses = new ArrayList<Address>();
    }
}
