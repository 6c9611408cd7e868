package com.tencent.tencentmap.file;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Map flags kept across runs, in the app's preferences.
 */
public class LocationManager2 {
    private final SharedPreferences prefs;

    private LocationManager2(Context context) {
        prefs = context.getSharedPreferences("tencentmap", Context.MODE_PRIVATE);
    }

    public static LocationManager2 init(Context context) {
        return new LocationManager2(context);
    }

    public boolean isRasterWorldEnabled() {
        return prefs.getBoolean("raster_base_map_world", false);
    }

    public void setRasterWorldEnabled(boolean enabled) {
        prefs.edit().putBoolean("raster_base_map_world", enabled).commit();
    }
}
