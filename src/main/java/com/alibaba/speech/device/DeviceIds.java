/*
 * Reads device identifiers from the telephony and Wi-Fi system services; each getter wraps its
 * lookup in a RuntimeException catch, so a refused permission or an absent service gives null
 * instead of an exception.
 */
package com.alibaba.speech.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * 设备标识：从电话与 Wi-Fi 服务读取 IMEI、MAC 和 IMSI；读不到时为 null。
 */
public class DeviceIds {

    public static String getImei(Context context) {
        try {
            return telephony(context).getDeviceId();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String getImsi(Context context) {
        try {
            return telephony(context).getSubscriberId();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String getMacAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            // A null WifiInfo gives null rather than a failed call on it.
            return info == null ? null : info.getMacAddress();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Uses the given context, where getMacAddress uses the application context; a null service
     * shows up as a NullPointerException that the callers catch.
     */
    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
