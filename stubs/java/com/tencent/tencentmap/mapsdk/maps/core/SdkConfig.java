/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): the SDK's settings loaded for a context.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.content.Context;

public class SdkConfig {
    public static boolean initialized;

    public static void init(Context context) {
        initialized = true;
    }
}
