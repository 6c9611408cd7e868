package com.tencent.tencentmap.mapsdk.maps.core;

/**
 * The map data server's host and path.
 */
public class UrlUtil {
    private static final String HOST = "mapdata.map.example";
    private static final String PATH_PREFIX = "/mapsdk";

    public static String getHost() {
        return HOST;
    }

    public static String getPathPrefix() {
        return PATH_PREFIX;
    }

    /** A path on the data server becomes its full URL; a full URL stays. */
    public static String resolveUrl(String url) {
        return url != null && url.startsWith("/") ? "http://" + HOST + url : url;
    }
}
