/*
 * Receives a bitmap once it has been loaded.
 */
package com.tencent.tencentmap.mapsdk.maps.callback;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
