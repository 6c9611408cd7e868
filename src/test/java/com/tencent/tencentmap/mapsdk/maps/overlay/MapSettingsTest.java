/*
 * Tests the settings and proxy types of the overlay package. ConfigLoader reads a JSON config
 * stored in the shared StoreManager under CoordinateConverter's config key and returns info.error.
 * While loading it updates a stored raster-world flag and the static
 * CoordinateConverter.rasterBaseMapWorld. SettingsProxy forwards to a key-value store until
 * released, and LocationProviderProxy and TileLayerProxy forward to their layer or renderer until
 * detached.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.tencentmap.cache.StoreManager;
import com.tencent.tencentmap.file.MapPreferences;
import com.tencent.tencentmap.mapsdk.maps.core.Clickable;
import com.tencent.tencentmap.mapsdk.maps.core.CoordinateConverter;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {

    @Test
    public void remoteConfigGivesItsErrorCodeAndStoresTheRasterFlagOnlyWhenItChanges() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StoreManager.getInstance().init(context);
        // The static flag starts false so the test can see whether loading the config turns it on.
        CoordinateConverter.rasterBaseMapWorld = false;

        // A cfg holding raster_base_map_world turns the stored flag on and copies it to the static
        // field; the returned 0 comes from info.error.
        assertEquals(Integer.valueOf(0), loadConfig(context, "{\"info\":{\"error\":0},\"detail\":{\"cfg\":{\"raster_base_map_world\":{}}}}"));
        assertTrue(MapPreferences.init(context).isRasterWorldEnabled());
        assertTrue(CoordinateConverter.rasterBaseMapWorld);

        CoordinateConverter.rasterBaseMapWorld = false;
        assertEquals(Integer.valueOf(2), loadConfig(context, "{\"info\":{\"error\":2},\"detail\":{\"cfg\":{\"raster_base_map_world\":{}}}}"));
        // The stored flag is already on, so this config changes nothing, and the static field
        // stays at the false the test set: only a change is copied.
        assertFalse("unchanged flag is not mirrored again", CoordinateConverter.rasterBaseMapWorld);

        assertEquals(Integer.valueOf(1), loadConfig(context, "{\"info\":{\"error\":1},\"detail\":{}}"));
        // A detail without cfg leaves the stored flag on. A config with no detail turns it off and
        // clears the static field too.
        assertTrue("no cfg leaves the flag", MapPreferences.init(context).isRasterWorldEnabled());

        CoordinateConverter.rasterBaseMapWorld = true;
        assertEquals(Integer.valueOf(3), loadConfig(context, "{\"info\":{\"error\":3}}"));
        assertFalse("no detail resets the flag", MapPreferences.init(context).isRasterWorldEnabled());
        assertFalse(CoordinateConverter.rasterBaseMapWorld);

        // fetchErrorCode gives null when info is missing or the text is not JSON.
        assertNull(loadConfig(context, "{\"detail\":{}}"));
        assertNull(loadConfig(context, "not json"));
    }

    private static Integer loadConfig(Context context, String json) throws Exception {
        // The config is stored as GBK bytes under the product name config, the entry ConfigLoader
        // is expected to read.
        StoreManager.getInstance().put(CoordinateConverter.getConfigKey(), "config", json.getBytes("GBK"));
        return new ConfigLoader(context).fetchErrorCode();
    }

    @Test
    public void settingsAreKeptByKeyUntilReleased() {
        DefaultKeyValueStore store = new DefaultKeyValueStore();
        SettingsProxy settings = new SettingsProxy(store);
        LatLng home = new LatLng(39.9, 116.4);
        List<Clickable> features = Collections.<Clickable>singletonList(() -> null);
        settings.putBoolean("traffic", true);
        settings.putLatLng("home", home);
        store.putFeatures("poi", features);

        assertTrue(settings.getBoolean("traffic"));
        // Values come back as the same objects stored. Asking for another type gives null: traffic
        // holds a boolean, so getLatLng("traffic") is null.
        assertSame(home, settings.getLatLng("home"));
        assertSame(features, settings.getFeatures("poi"));
        assertNull(settings.getLatLng("traffic"));
        settings.remove("traffic");
        assertFalse(settings.getBoolean("traffic"));

        // After release the proxy ignores writes and answers false or null. The store keeps its
        // own values: traffic was removed before release, and home still holds the same LatLng.
        settings.release();
        settings.putBoolean("traffic", true);
        assertFalse(settings.getBoolean("traffic"));
        assertNull(settings.getLatLng("home"));
        assertNull(settings.getFeatures("poi"));
        assertFalse(store.getBoolean("traffic"));
        assertSame(home, store.getLatLng("home"));
    }

    @Test
    public void locationLayerStartsAndStopsThroughItsProxyAndIsSilentOnceDetached() {
        EngineTileRenderer renderer = new EngineTileRenderer();
        LocationLayer layer = new LocationLayer(new SettingsProxy(new DefaultKeyValueStore()), new MapAdapter(), new TileLayerProxy(renderer));
        LocationProviderProxy proxy = new LocationProviderProxy(layer);

        assertFalse(proxy.isActive());
        // Starting twice is allowed, and a single stop makes the proxy inactive.
        proxy.start();
        proxy.start();
        assertTrue(proxy.isActive());
        assertNull("no fix yet", proxy.getLocation());
        proxy.stop();
        assertFalse(proxy.isActive());
        proxy.start();
        // Destroying the layer also stops it, as the proxy then reports.
        layer.destroy();
        assertFalse(proxy.isActive());

        proxy.start();
        // After detach the proxy reports inactive with a null location, and its start and stop no
        // longer reach the layer. The layer therefore stays active from the start made before
        // detach.
        proxy.detach();
        assertFalse(proxy.isActive());
        assertNull(proxy.getLocation());
        proxy.start();
        proxy.stop();
        assertTrue("the detached layer was not stopped", layer.isActive());
    }

    @Test
    public void tileLayerProxyForwardsToItsRendererUntilDetached() {
        EngineTileRenderer renderer = new EngineTileRenderer();
        TileLayerProxy proxy = new TileLayerProxy(renderer);
        proxy.start();
        // The renderer records each forwarded call in order, and loadTile returns the renderer's
        // 1.
        assertEquals(1, proxy.loadTile(null, 42L, null));
        proxy.pause();
        proxy.resume();
        proxy.stop();
        proxy.destroy();
        assertEquals("[start, loadTile 42, pause, resume, stop, destroy]", renderer.calls.toString());

        proxy.detach();
        // Once detached, loadTile gives Integer.MIN_VALUE and start and destroy are dropped, so
        // the renderer still holds 6 calls.
        assertEquals(Integer.MIN_VALUE, proxy.loadTile(null, 43L, null));
        proxy.start();
        proxy.destroy();
        assertEquals(6, renderer.calls.size());
    }
}
