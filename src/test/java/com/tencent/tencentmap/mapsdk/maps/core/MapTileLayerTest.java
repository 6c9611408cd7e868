/*
 * Checks, under Robolectric, how MapTileLayer sets up its folders and looks up tiles. The first
 * test runs initMap and expects four folders to exist: cache, data, log and temp. It also expects
 * the callbacks object to double as the engine callbacks and SdkConfig to be marked initialised.
 * It then passes explicit cache and data roots and expects the cache folder under the cache root.
 * The second test fills the shared StoreManager with entries keyed by full URL and product name,
 * then checks which requested paths the tile fetcher maps to which stored bytes.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.tencentmap.cache.StoreManager;
import com.tencent.tencentmap.file.AppInfo;
import com.tencent.tencentmap.file.FileConfig;
import com.tencent.tencentmap.mapsdk.maps.MapOptions;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapTileLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void initMapPreparesFoldersCacheAndEngineProviders() {
        MapTileLayer layer = new MapTileLayer(context, new MapOptions(null, null));
        layer.initMap();

        InfoProvider info = layer.callbacks.getInfoProvider();
        for (String dir : new String[]{info.getCacheDir(), info.getDataDir(), info.getLogDir(), info.getTempDir()}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        // With null roots in MapOptions, the cache folder is expected at tencentmap/cache inside
        // the app's own cache directory.
        assertEquals(new File(context.getCacheDir(), "tencentmap/cache").getPath(), info.getCacheDir());
        assertSame(layer.callbacks, layer.engineCallbacks);
        assertNull(layer.localFetcher.fetch("/mvd_map/local"));
        assertEquals("http://mapdata.map.example", layer.getMap().serverUrl);
        assertTrue(SdkConfig.initialized);

        // root is a folder named sdcard under the app cache dir, and the data root is the same
        // path with -data appended.
        String root = new File(context.getCacheDir(), "sdcard").getPath();
        try {
            new MapTileLayer(context, new MapOptions(root, root + "-data")).initMap();
            assertTrue(AppInfo.get(context).getCacheDir().startsWith(root + File.separator));
            // The data folder must not start with root, and root is also a prefix of the data
            // root, so this rules out both given roots.
            assertFalse("a cache root wins over the data root", AppInfo.get(context).getDataDir().startsWith(root));
        } finally {
            // setCacheRoot(null) runs in finally so the custom root set by this initMap does not
            // carry into later tests, even when an assertion fails.
            FileConfig.setCacheRoot(null);
        }
    }

    @Test
    public void tilesAreFetchedFromTheCacheUnderTheirRewrittenUrlOnce() throws Exception {
        MapTileLayer layer = new MapTileLayer(context, new MapOptions(null, null));
        layer.initMap();
        TileFetcher fetcher = layer.callbacks.getTileFetcher();
        // Vector and traffic URLs are expected to gain a ctx parameter holding the Context's
        // simple class name, while the satellite and Google URLs are stored without it.
        String screen = "&ctx=" + context.getClass().getSimpleName();
        byte[] vector = {1, 2};
        byte[] photo = {3};
        byte[] google = {4};
        StoreManager store = StoreManager.getInstance();
        // Entries are keyed by URL and by the product name androidsdk. The last entry is stored
        // under the product other, so fetching its path must give null.
        store.put("http://mapdata.map.example/mapsdk/tile?x=1" + screen, "androidsdk", vector);
        store.put("http://mapdata.map.example/traffic?qt=rtt" + screen, "androidsdk", vector);
        store.put("http://mapdata.map.example/vector?x=1" + screen, "androidsdk", vector);
        store.put("http://mapdata.map.example/mapsdk/3/sat/0/2_5.jpg", "androidsdk", photo);
        store.put("http://mt1.google.com/vt/lyrs=m@159000000&hl=zh-CN&gl=cn&x=2&y=2&z=3&s=Gali", "androidsdk", google);
        store.put("http://mapdata.map.example/mapsdk/tile?x=9" + screen, "other", vector);

        assertArrayEquals(vector, fetcher.fetch("/mvd_map/tile?x=1"));
        assertArrayEquals(vector, fetcher.fetch("/mobile_newmap/tile?x=1"));
        assertArrayEquals(vector, fetcher.fetch("http://mapdata.map.example/vector?x=1"));
        // A full URL is served once, so the second fetch of the same vector URL gives null. A
        // traffic URL with qt=rtt is served on every fetch.
        assertNull("a served URL is not served again", fetcher.fetch("http://mapdata.map.example/vector?x=1"));
        assertArrayEquals(vector, fetcher.fetch("http://mapdata.map.example/traffic?qt=rtt"));
        assertArrayEquals("real-time traffic is never remembered", vector, fetcher.fetch("http://mapdata.map.example/traffic?qt=rtt"));
        // Satellite paths keep their zoom/sat/n/name tail under /mapsdk and get no ctx parameter.
        assertArrayEquals(photo, fetcher.fetch("/mvd_map/3/sat/0/2_5.jpg"));
        assertNull(fetcher.fetch("/mvd_map/tile?x=9"));
        assertNull(fetcher.fetch("/mvd_map/tile?x=2"));

        // With Google enabled on a layer built from null options, the same satellite path is
        // expected to resolve to the stored mt1.google.com URL. The sat/1 path gives null because
        // nothing is stored for its URL.
        MapTileLayer googleLayer = new MapTileLayer(context, null);
        googleLayer.setGoogleEnable(true);
        assertArrayEquals(google, googleLayer.callbacks.getTileFetcher().fetch("/mvd_map/3/sat/0/2_5.jpg"));
        assertNull("the next mirror has nothing cached", googleLayer.callbacks.getTileFetcher().fetch("/mvd_map/3/sat/1/2_5.jpg"));
    }
}
