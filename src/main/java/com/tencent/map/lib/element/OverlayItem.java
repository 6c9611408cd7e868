package com.tencent.map.lib.element;

/**
 * An item the engine draws: its kind and its scale.
 */
public class OverlayItem {
    public int type;
    public float scale = 1.0f;
}
