/*
 * Holds a collection of clickable elements. getElements returns that same collection, so it
 * reflects changes made later through the caller's reference.
 */
package com.tencent.tencentmap.mapsdk.maps.model;

import com.tencent.tencentmap.mapsdk.maps.core.Clickable;

import java.util.Collection;

/**
 * Something on the map made of clickable elements.
 */
public class MapItem {
    private final Collection<? extends Clickable> elements;

    public MapItem(Collection<? extends Clickable> elements) {
        this.elements = elements;
    }

    public Collection<? extends Clickable> getElements() {
        return elements;
    }
}
