/*
 * Reports whether Build.MODEL matches, ignoring case, any name in the unsupported-model list; with
 * the list empty as initialised, it returns false.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.os.Build;

public class DeviceCompat {
    private static String[] unsupportedModels = new String[0];

    public static boolean isUnsupportedModel() {
        boolean unsupported = false;
        String model = Build.MODEL;
        int length = unsupportedModels.length;
        for (int i = 0; i < length; i++) {
            if (model.equalsIgnoreCase(unsupportedModels[i])) {
                unsupported = true;
                break;
            }
        }
        return unsupported;
    }
}
