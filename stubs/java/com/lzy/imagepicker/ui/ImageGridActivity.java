/*
 * Stand-in for the image picker library's picking screen (the library, the camera and the user's
 * choice are not here). It picks the newest image files from a folder of the device: the camera's
 * folder (DCIM) when started with extra "TAKE", else the pictures folder; up to the picker's
 * selection limit, or one image when multi-select is off. It answers RESULT_CODE_ITEMS (1004) with
 * the items in "extra_result_items", or RESULT_CANCELED when the folder has no image.
 */
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.lzy.imagepicker.a.b_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ImageGridActivity extends Activity {
    public static final int RESULT_CODE_ITEMS = 1004;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean take = getIntent().getBooleanExtra("TAKE", false);
        File folder = Environment.getExternalStoragePublicDirectory(take ? Environment.DIRECTORY_DCIM : Environment.DIRECTORY_PICTURES);
        File[] files = folder.listFiles();
        com.lzy.imagepicker.b_2 picker = com.lzy.imagepicker.b_2.a();
        int limit = take || !picker.isMultiMode() ? 1 : picker.getSelectLimit();
        ArrayList<b_2> items = new ArrayList<b_2>();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File file : files) {
                String name = file.getName().toLowerCase();
                if (items.size() < limit && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                    items.add(new b_2(file.getAbsolutePath()));
                }
            }
        }
        if (items.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_CODE_ITEMS, new Intent().putExtra("extra_result_items", items));
        }
        finish();
    }
}
