/*
 * Maps the active network to a short label in one pass: a missing manager, no active network or an
 * unconnected one all answer "none" before the type is checked.
 */
package com.alibaba.speech.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络类型名称：当前活动网络为 "wifi"、移动网络的子类型名（如 "LTE"），其他类型的名称；无网络为 "none"。
 */
public class NetworkTypes {

    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager counts as no active network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return info.getSubtypeName();
        }
        return info.getTypeName();
    }
}
