package com.tencent.tencentmap.mapsdk.maps.model;

/**
 * The text a polygon shows as its label, and the text's colour (ARGB).
 */
public class PolygonLabelProperty {
    private final String text;
    private final long textColor;

    public PolygonLabelProperty(String text, long textColor) {
        this.text = text;
        this.textColor = textColor;
    }

    public String getText() {
        return text;
    }

    public long getTextColor() {
        return textColor;
    }
}
