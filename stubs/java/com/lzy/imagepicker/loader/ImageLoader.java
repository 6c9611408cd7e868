/*
 * Stand-in for the image picker library's image loader interface: shows an image file in a view.
 */
package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

public interface ImageLoader {
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);
}
