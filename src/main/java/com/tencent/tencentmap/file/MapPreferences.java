/*
 * Reads and writes the raster-world flag in a private preferences file named tencentmap; each init
 * call builds a new wrapper over it.
 */
package com.tencent.tencentmap.file;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Map flags kept across runs, in the app's preferences.
 */
public class MapPreferences {
    private final SharedPreferences prefs;

    private MapPreferences(Context context) {
        prefs = context.getSharedPreferences("tencentmap", Context.MODE_PRIVATE);
    }

    public static MapPreferences init(Context context) {
        return new MapPreferences(context);
    }

    public boolean isRasterWorldEnabled() {
        // Reads false until a value has been stored.
        return prefs.getBoolean("raster_base_map_world", false);
    }

    public void setRasterWorldEnabled(boolean enabled) {
        // commit() writes to storage before it returns.
        prefs.edit().putBoolean("raster_base_map_world", enabled).commit();
    }
}
