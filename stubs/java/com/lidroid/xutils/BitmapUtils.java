/*
 * Stand-in for xUtils' BitmapUtils (xUtils is not served): display() loads an image URL or file
 * path into an ImageView, handed on to Glide.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

public class BitmapUtils {
    private final Context context;

    public BitmapUtils(Context context) {
        this.context = context;
    }

    public void display(View container, String uri) {
        if (!(container instanceof ImageView) || TextUtils.isEmpty(uri)) {
            return;
        }
        if (uri.startsWith("/")) {
            Glide.with(context).load(new File(uri)).into((ImageView) container);
        } else {
            Glide.with(context).load(uri).into((ImageView) container);
        }
    }
}
