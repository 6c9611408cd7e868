package com.tencent.tencentmap.mapsdk.maps.core;

/**
 * A tap on a label.
 */
public interface LabelTapListener {
    void onLabelTap(int labelId, int labelIndex);
}
