package com.example.kyle.yixinu_jinxiao_v1;

import android.net.Uri;

/**
 * Turns a picked image's path into a file path: a file:// URI becomes its path, a plain path stays.
 */
public class ImagePathUtils {

    public static String getPath(String path) {
        if (path != null && path.startsWith("file://")) {
            return Uri.parse(path).getPath();
        }
        return path;
    }
}
