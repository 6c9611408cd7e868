package com.tencent.tencentmap.file;

/**
 * Folders the map options chose for the map's cache and data (AppInfo uses them).
 */
public class FileConfig {
    static String cacheRoot;
    static String dataRoot;

    public static void setCacheRoot(String root) {
        cacheRoot = root;
    }

    public static void setDataRoot(String root) {
        dataRoot = root;
    }
}
