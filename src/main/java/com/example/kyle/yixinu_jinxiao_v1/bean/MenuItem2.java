package com.example.kyle.yixinu_jinxiao_v1.bean;

import android.view.View;

/**
 * One entry of a home-screen grid or menu: an icon, a name, and either a value shown under the
 * name (the day's figures) or the listener its click runs.
 */
public class MenuItem2 {
    private int imageId;
    private String name;
    private String value;
    private View.OnClickListener clickListener;

    public MenuItem2(int imageId, String name, String value) {
        this.imageId = imageId;
        this.name = name;
        this.value = value;
    }

    public MenuItem2(int imageId, String name, View.OnClickListener clickListener) {
        this.imageId = imageId;
        this.name = name;
        this.clickListener = clickListener;
    }

    public int getImageId() {
        return imageId;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }
}
