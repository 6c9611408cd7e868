package com.tencent.map.lib;

import android.util.Log;

/**
 * The map's log: messages at or above logLevel (android.util.Log levels) are written.
 */
public class MapLog {
    public static int logLevel = Log.INFO;

    public static void info(String message) {
        if (logLevel <= Log.INFO) {
            Log.i("TencentMap", message);
        }
    }
}
