/*
 * Stand-in for the Tencent raster map SDK's MapView (the SDK and its map engine are not served): a
 * plain view that holds the map (centre, zoom, markers) and follows the lifecycle calls
 * a(Bundle) create, a() resume, b() pause, c() stop, d() destroy.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final g map = new g();

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD5));
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD5));
    }

    public g getMap() {
        return map;
    }

    public void a(Bundle savedInstanceState) {
    }

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }
}
