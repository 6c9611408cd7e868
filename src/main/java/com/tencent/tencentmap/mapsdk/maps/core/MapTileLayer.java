/*
 * Sets up the map engine's environment and serves its tile requests. initMap prepares storage
 * directories and configuration, registers the callbacks object and a local tile fetcher with the
 * base layer, sets the server URL and starts map initialization. The callbacks object hands the
 * engine the directory provider, a network-side tile fetcher and a map listener, all held in
 * fields of this layer. That fetcher rewrites each requested URL, can turn .jpg tile URLs into
 * Google tile URLs, reads the data from StoreManager and tracks requests in a RequestHistory that
 * can refuse a URL before any lookup.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.content.Context;

import com.tencent.map.lib.MapEngineCallbacks;
import com.tencent.map.lib.MapEventListener;
import com.tencent.map.lib.MapExtension;
import com.tencent.map.lib.util.DisplayUtil;
import com.tencent.tencentmap.cache.EncodedData;
import com.tencent.tencentmap.cache.StoreManager;
import com.tencent.tencentmap.file.AppInfo;
import com.tencent.tencentmap.file.FileConfig;
import com.tencent.tencentmap.file.FileUtils;
import com.tencent.tencentmap.mapsdk.maps.MapOptions;
import com.tencent.tencentmap.mapsdk.maps.overlay.RequestHistory;

public class MapTileLayer extends TileLayerBase {
    private MapOptions mapOptions;
    /**
     * Cycled by buildGoogleTileUrl to pick one of the mt0 to mt3 hosts.
     */
    private int mirrorIndex = 0;
    private boolean googleEnabled = false;
    /**
     * Simple class name of the constructing Context, used to choose the suffix added to non-.jpg
     * tile URLs.
     */
    private String contextName = "UNKNOWN";
    private RequestHistory requestHistory = new RequestHistory();
    private float density = 1.0f;
    /**
     * Single entry point the engine uses to reach this layer's providers; getExtension supplies
     * none.
     */
    public MapEngineCallbacks callbacks = new MapEngineCallbacks() {
        @Override
        public InfoProvider getInfoProvider() {
            return MapTileLayer.this.infoProvider;
        }

        @Override
        public TileFetcher getTileFetcher() {
            return MapTileLayer.this.tileFetcher;
        }

        @Override
        public MapEventListener getMapListener() {
            return MapTileLayer.this.mapListener;
        }

        @Override
        public MapExtension getExtension() {
            return null;
        }
    };
    InfoProvider infoProvider = new InfoProvider() {
        // Captured once when the layer is built; field initializers run after the super
        // constructor, so getContext can be called here.
        private AppInfo appInfo = AppInfo.get(MapTileLayer.this.getContext());

        @Override
        public String getCacheDir() {
            return this.appInfo.getCacheDir();
        }

        @Override
        public String getDataDir() {
            return this.appInfo.getDataDir();
        }

        @Override
        public String getLogDir() {
            return this.appInfo.getLogDir();
        }

        @Override
        public String getTempDir() {
            return this.appInfo.getTempDir();
        }
    };
    TileFetcher tileFetcher = new TileFetcher() {
        @Override
        public byte[] fetch(String url) {
            // A URL the history refuses gets null without touching the store.
            if (!MapTileLayer.this.requestHistory.isAllowed(url)) {
                return null;
            }
            // Old path segments are replaced with the current prefix before resolving, so
            // /mvd_map/tile becomes the prefix followed by /tile.
            String realUrl = UrlUtil.resolveUrl(url != null ? url.replace("/mvd_map", UrlUtil.getPathPrefix()).replace("/mobile_newmap", UrlUtil.getPathPrefix()) : url);
            // Non-.jpg URLs get a context-specific suffix; .jpg URLs are rewritten to a Google
            // tile URL only while googleEnabled is on.
            String resourceUrl = !realUrl.endsWith(".jpg") ? realUrl + CoordinateConverter.getSuffix(MapTileLayer.this.contextName) : MapTileLayer.this.googleEnabled ? MapTileLayer.this.buildGoogleUrl(realUrl) : realUrl;
            byte[] result = null;
            EncodedData encodedData;
            try {
                StoreManager storeManager = StoreManager.getInstance();
                encodedData = storeManager.get(resourceUrl, "androidsdk");
                // A missing entry or any exception from the store yields null, and the request is
                // then not recorded.
                if (encodedData == null) {
                    return null;
                }
            } catch (Exception e) {
                return result;
            }
            // Only successful fetches are recorded, and URLs containing qt=rtt never are.
            if (!realUrl.contains("qt=rtt")) {
                MapTileLayer.this.requestHistory.record(realUrl);
            }
            return encodedData.data;
        }
    };
    MapEventListener mapListener = new MapListener() {};

    public MapTileLayer(Context context, MapOptions mapOptions) {
        super(context);
        this.contextName = context.getClass().getSimpleName();
        this.mapOptions = mapOptions;
    }

    private String buildGoogleUrl(String url) {
        if (url == null || (url = url.trim()).length() == 0) {
            return null;
        }
        String[] segments = url.replace("http://", "").split("/");
        if (segments == null || segments.length != 6) {
            return null;
        }
        String host = segments[2];
        String[] temp = segments[5].replace(".jpg", "").split("_");
        if (temp == null || temp.length == 0) {
            return null;
        }
        return buildGoogleTileUrl(host, temp[0], temp[1]);
    }

    /**
     * Flips y to count from the other edge. At zoom 3, maxY is 7, so y 2 becomes 5. The mirror index
     * cycles 1, 2, 3, 0 across calls, spreading requests over four hosts.
     */
    private String buildGoogleTileUrl(String zoom, String x, String y) {
        int mirror = 3;
        int z = Integer.parseInt(zoom);
        int tileX = Integer.parseInt(x);
        int maxY = ((int) Math.pow(2.0d, z)) - 1;
        int tileY = Integer.parseInt(y);
        this.mirrorIndex++;
        if (this.mirrorIndex > 3) {
            this.mirrorIndex = 0;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("http://mt");
        if (this.mirrorIndex <= 3) {
            mirror = this.mirrorIndex;
        }
        builder.append(mirror).append(".google.com/vt/lyrs=m@159000000&hl=zh-CN&gl=cn").append("&x=").append(tileX).append("&y=").append(maxY - tileY).append("&z=").append(z).append("&s=Gali");
        return builder.toString();
    }

    public void initMap() {
        Context context = getContext();
        // Half the display density: a density of 3.0 stores 1.5.
        this.density = DisplayUtil.getDensity(context) / 2.0f;
        // The store and the four directories are prepared before any provider is registered.
        StoreManager.getInstance().init(context);
        AppInfo appInfo = AppInfo.get(context);
        FileUtils.ensureDirectory(appInfo.getCacheDir());
        FileUtils.ensureDirectory(appInfo.getDataDir());
        FileUtils.ensureDirectory(appInfo.getLogDir());
        FileUtils.ensureDirectory(appInfo.getTempDir());
        // A cache root in the options takes precedence; the data root is applied only when no
        // cache root is given.
        if (this.mapOptions != null) {
            if (this.mapOptions.getCacheRoot() != null) {
                FileConfig.setCacheRoot(this.mapOptions.getCacheRoot());
            } else if (this.mapOptions.getDataRoot() != null) {
                FileConfig.setDataRoot(this.mapOptions.getDataRoot());
            }
        }
        SdkConfig.init(context);
        // The engine gets the callbacks object plus a second fetcher that reads from
        // LocalTileSource, printing any exception and returning null.
        setProviders(this.callbacks, new TileFetcher() {
            @Override
            public byte[] fetch(String url) {
                byte[] result = null;
                try {
                    LocalTileSource tileSource = LocalTileSource.getInstance();
                    result = tileSource.fetch(url);
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        });
        getMap().setServerUrl("http://" + UrlUtil.getHost());
        MapInitializer init = MapInitializer.init(getContext(), getMap());
        init.start();
    }

    /**
     * Affects only .jpg URLs in tileFetcher; other URLs get the context suffix whatever this is
     * set to.
     */
    public void setGoogleEnable(boolean enable) {
        this.googleEnabled = enable;
    }
}
