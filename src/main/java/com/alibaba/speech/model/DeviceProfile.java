/*
 * Captures device details from an Android Context once, at construction, and exposes them through
 * getters that ApiRequest.fillFromDeviceProfile copies into a request. loadDeviceInfo takes the
 * resource locale language, the default time zone id, and the build type, brand, model, display
 * and OS release from Build. It reads the Android ID from secure settings, and gets IMEI, IMSI,
 * MAC and network type through helper classes. No code in this class assigns the user and device
 * credential fields or the serial number, so they stay null. The no-argument constructor leaves
 * every field null.
 */
package com.alibaba.speech.model;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.alibaba.speech.device.DeviceIds;
import com.alibaba.speech.device.NetworkTypes;

import java.util.Locale;
import java.util.TimeZone;

/**
 * 用于从Context中获得设备信息并保存。
 */
public class DeviceProfile{
    public DeviceProfile(){}

    /**
     * Loads at once; context must be non-null or loadDeviceInfo throws.
     */
    public DeviceProfile(Context context)
    {
        this.context = context;
        loadDeviceInfo(this.context);
    }

    /**
     * Kept for the profile's lifetime; locale is set only by loadDeviceInfo.
     */
    Context context;
    Locale locale;


    public String getUserId() {
        return userId;
    }

    private String userId = null;

    public String getUserKey() {
        return userKey;
    }

    private String userKey = null;

    public String getUserToken() {
        return userToken;
    }

    private String userToken = null;
    private String deviceToken;
    private String serialNumber;
    private String buildType;
    private String language;
    private String timeZone;
    private String imei;
    private String macAddress;
    private String imsi;
    private String brand;
    private String model;
    private String display;
    private String osVersion;
    private String networkType;
    private String androidId;

    /**
     * Each value is read once, so later device changes, such as a network switch, show only in a
     * newly built profile.
     */
    private void loadDeviceInfo(Context context)
    {
        // Uses the locale of the resource configuration, not Locale.getDefault.
        locale = context.getResources().getConfiguration().locale;
        buildType = Build.TYPE;
        language = locale.getLanguage();
        // Zone id string such as Asia/Shanghai, not an offset.
        timeZone = TimeZone.getDefault().getID();
        imei = DeviceIds.getImei(context);
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        macAddress = DeviceIds.getMacAddress(context);
        imsi = DeviceIds.getImsi(context);
        brand = Build.BRAND;
        model = Build.MODEL;
        display = Build.DISPLAY;
        osVersion = Build.VERSION.RELEASE;
        networkType = NetworkTypes.getNetworkType(context);
    }


    public String getDeviceToken() {
        return deviceToken;
    }

    public String getSerialNumber() {
        return serialNumber;
    }


    public String getBuildType() {
        return buildType;
    }

    public String getLanguage() {
        return language;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getImei() {
        return imei;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getImsi() {
        return imsi;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getDisplay() {
        return display;
    }

    public String getOsVersion() {
        return osVersion;
    }

    /**
     * Value as returned by NetworkTypes when the profile was loaded.
     */
    public String getNetworkType() {
        return networkType;
    }

    public String getAndroidId() {
        return androidId;
    }
}
