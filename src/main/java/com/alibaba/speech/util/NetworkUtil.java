/*
 * Reports whether any network is connected, using a ConnectivityManager that callers assign
 * beforehand. With no manager, or when the manager returns no list, it answers true so callers go
 * ahead.
 */
package com.alibaba.speech.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static ConnectivityManager connectivityManager = null;

    public static boolean isNetworkAvailable() {
        boolean available = false;
        // An unset manager is treated as available rather than blocking callers.
        if (connectivityManager == null) {
            return true;
        }
        if (connectivityManager != null) {
            NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
            if (allNetworkInfo == null) {
                return true;
            }
            // Stops at the first connected entry; an empty array leaves the result false and logs
            // an error.
            for (int i = 0; i < allNetworkInfo.length; i++) {
                if (allNetworkInfo[i].isConnected()) {
                    available = true;
                    break;
                }
            }
        }
        if (!available) {
            Logger.error("Websocket", "network is not connected");
        }
        return available;
    }
}
