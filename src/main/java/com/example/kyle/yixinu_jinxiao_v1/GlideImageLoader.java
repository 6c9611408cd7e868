package com.example.kyle.yixinu_jinxiao_v1;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lzy.imagepicker.loader.ImageLoader;

import java.io.File;

/**
 * The image picker's loader: shows a picked image file, scaled to the given size, through Glide.
 */
public class GlideImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        Glide.with(activity).load(new File(ImagePathUtils.getPath(path))).override(width, height).centerCrop().into(imageView);
    }
}
