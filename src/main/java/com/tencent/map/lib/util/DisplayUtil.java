/*
 * Three static readers of the context's display metrics: width and height are in pixels, and
 * density is the dp-to-pixel factor, for example 2.0.
 */
package com.tencent.map.lib.util;

import android.content.Context;

/**
 * The screen's density and size.
 */
public class DisplayUtil {

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
