/*
 * Stand-in for the image picker library's settings singleton (the library is not served; its
 * callers use these obfuscated names, so the stand-in keeps them). Only the settings the app sets
 * are kept; ImageGridActivity reads the selection limit and mode.
 */
package com.lzy.imagepicker;

import com.lzy.imagepicker.loader.ImageLoader;
import com.lzy.imagepicker.view.CropImageView;

public class b_2 {
    private static b_2 instance;
    private ImageLoader imageLoader;
    private boolean multiMode = true;
    private boolean crop = true;
    private boolean showCamera = true;
    private boolean saveRectangle;
    private int selectLimit = 9;
    private int outPutX;
    private int outPutY;
    private int focusWidth;
    private int focusHeight;
    private CropImageView.c_2 style = CropImageView.c_2.RECTANGLE;

    /** The one instance. */
    public static b_2 a() {
        if (instance == null) {
            instance = new b_2();
        }
        return instance;
    }

    /** Image loader that shows picked images. */
    public void a(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /** Multi-select mode. */
    public void a(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    /** How many images one pick may return. */
    public void a(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    /** Crop style. */
    public void a(CropImageView.c_2 style) {
        this.style = style;
    }

    /** Crop after picking. */
    public void b(boolean crop) {
        this.crop = crop;
    }

    /** Crop output width. */
    public void b(int outPutX) {
        this.outPutX = outPutX;
    }

    /** Offer the camera in the grid. */
    public void c(boolean showCamera) {
        this.showCamera = showCamera;
    }

    /** Crop output height. */
    public void c(int outPutY) {
        this.outPutY = outPutY;
    }

    /** Save the crop as a rectangle. */
    public void d(boolean saveRectangle) {
        this.saveRectangle = saveRectangle;
    }

    /** Crop frame width. */
    public void d(int focusWidth) {
        this.focusWidth = focusWidth;
    }

    /** Crop frame height. */
    public void e(int focusHeight) {
        this.focusHeight = focusHeight;
    }
}
