package com.tencent.tencentmap.file;

import android.content.Context;

import java.io.File;

/**
 * The map's folders: cache and temp under the app's cache folder (or FileConfig's cache root),
 * data and log under its files folder (or FileConfig's data root).
 */
public class AppInfo {
    private final String cacheRoot;
    private final String dataRoot;

    private AppInfo(Context context) {
        cacheRoot = FileConfig.cacheRoot != null ? FileConfig.cacheRoot : context.getCacheDir().getAbsolutePath();
        dataRoot = FileConfig.dataRoot != null ? FileConfig.dataRoot : context.getFilesDir().getAbsolutePath();
    }

    public static AppInfo get(Context context) {
        return new AppInfo(context);
    }

    public String getCacheDir() {
        return cacheRoot + File.separator + "tencentmap" + File.separator + "cache";
    }

    public String getDataDir() {
        return dataRoot + File.separator + "tencentmap" + File.separator + "data";
    }

    public String getLogDir() {
        return dataRoot + File.separator + "tencentmap" + File.separator + "log";
    }

    public String getTempDir() {
        return cacheRoot + File.separator + "tencentmap" + File.separator + "temp";
    }
}
