/*
 * Stand-in for the image picker library's preview-and-delete screen (no user here to delete): it
 * answers RESULT_CODE_BACK (1005) with the items it was given, in "extra_image_items".
 */
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ImagePreviewDelActivity extends Activity {
    public static final int RESULT_CODE_BACK = 1005;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CODE_BACK, new Intent().putExtra("extra_image_items", getIntent().getSerializableExtra("extra_image_items")));
        finish();
    }
}
