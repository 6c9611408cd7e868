/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): a GL text label; it keeps its options and answers its id and clip area.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class Label implements Drawable {
    private static int nextId = 1;
    private final int labelId;
    private final LabelOptions options;

    public Label(LabelOptions options) {
        this.options = options;
        this.labelId = nextId++;
    }

    public void updateFontImage(String key, Bitmap[] images) {
        options.fontImage(key, images);
    }

    public Rect getClipRect(Projection projection) {
        return new Rect();
    }

    public void onUpdate(RenderState state, Projection projection) {
    }

    public int getLabelId() {
        return labelId;
    }
}
