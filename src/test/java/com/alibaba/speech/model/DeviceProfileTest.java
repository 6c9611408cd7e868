/*
 * Checks that DeviceProfile reads the telephony ids, Android ID, MAC address, network type,
 * language, time zone and build values from Robolectric's shadows. It also checks that an
 * ApiRequest built from the profile copies them into its signed request, and that having no active
 * network reads as "none".
 */
package com.alibaba.speech.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceProfileTest {

    @Test
    public void profileCollectsTheHostsDeviceAndNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted because the platform requires this permission to read the device and subscriber
        // ids.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("860000000000001");
        shadowOf(telephony).setSubscriberId("460001234567890");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A fresh WifiInfo is installed first, so that its shadow can then take the MAC address.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:12:34:56");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network is what the profile reports as "wifi".
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The Android ID is put into the secure settings before the profile is built, so the
        // profile can read it there.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        DeviceProfile profile = new DeviceProfile(app);
        assertEquals("860000000000001", profile.getImei());
        assertEquals("a1b2c3d4e5f60718", profile.getAndroidId());
        assertEquals("460001234567890", profile.getImsi());
        assertEquals("02:00:00:12:34:56", profile.getMacAddress());
        assertEquals("wifi", profile.getNetworkType());
        // Robolectric's default locale is English, so the language is "en".
        assertEquals("en", profile.getLanguage());
        // Time zone, model and OS version are compared with the runtime's own values rather than
        // fixed strings, so these checks pass in any environment.
        assertEquals(TimeZone.getDefault().getID(), profile.getTimeZone());
        assertEquals(Build.MODEL, profile.getModel());
        assertEquals(Build.VERSION.RELEASE, profile.getOsVersion());

        ApiRequest request = new ApiRequest(profile);
        assertEquals("860000000000001", request.request.signedRequest.imei);
        assertEquals("wifi", request.request.signedRequest.networkType);

        // Once the active network is cleared, a profile built afterwards reports "none".
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("none", new DeviceProfile(app).getNetworkType());
    }
}
