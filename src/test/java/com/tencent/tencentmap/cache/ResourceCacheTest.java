/*
 * Tests two map SDK helpers under Robolectric. StoreManager keeps bytes per resource id together
 * with a cache text and returns them as EncodedData. NetworkUtils turns the active NetworkInfo
 * into a numeric type and an APN name. The network cases swap the ConnectivityManager's active
 * network through its shadow before each call.
 */
package com.tencent.tencentmap.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResourceCacheTest {

    @Test
    public void storedBytesComeBackDecodedAndOnlyUnderTheirCacheText() throws Exception {
        StoreManager store = StoreManager.getInstance();
        store.init(RuntimeEnvironment.getApplication());
        byte[] gbk = "地图".getBytes("GBK");
        // The bytes are GBK. get with no cache text is expected to decode them back to the same
        // text, while get with a cache text returns the raw bytes only when that text matches the
        // one used on put.
        store.put("http://tiles/3_2_5.png", "androidsdk", gbk);

        assertEquals("地图", store.get("http://tiles/3_2_5.png").toString());
        assertArrayEquals(gbk, store.get("http://tiles/3_2_5.png", "androidsdk").data);
        assertNull(store.get("http://tiles/3_2_5.png", "other"));
        assertNull(store.get("http://tiles/unknown.png"));
        // ids of equal hash code and length stay apart
        store.put("tile/Aa", "androidsdk", new byte[]{1});
        // tile/Aa and tile/BB share a length of 7 and a String hashCode, because Aa and BB both
        // hash to 2112 and the prefix is the same.
        store.put("tile/BB", "androidsdk", new byte[]{2});
        assertArrayEquals(new byte[]{1}, store.get("tile/Aa").data);

        EncodedData undecodable = new EncodedData();
        undecodable.data = gbk;
        undecodable.encoding = "no-such-charset";
        // An unknown charset name is expected to give an empty string rather than an exception.
        assertEquals("", undecodable.toString());
    }

    @Test
    public void networkTypeAndApnFollowTheActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(manager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, null, true));
        assertEquals(5, NetworkUtils.getNetworkType(context));
        assertEquals("wifi", NetworkUtils.getNetworkApn(context));

        // Parallel arrays give each mobile APN with its expected type and name. Case is folded
        // (CMWAP to cmwap), cmnet reports 3 and 3gwap, and an empty APN gives 6 with an empty
        // name.
        String[] apns = {"CMWAP", "uniwap", "3gwap", "ctwap", "cmnet", ""};
        int[] types = {1, 2, 3, 4, 3, 6};
        String[] names = {"cmwap", "uniwap", "3gwap", "ctwap", "3gwap", ""};
        for (int i = 0; i < apns.length; i++) {
            shadowOf(manager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, apns[i], true));
            assertEquals(apns[i], types[i], NetworkUtils.getNetworkType(context));
            assertEquals(apns[i], names[i], NetworkUtils.getNetworkApn(context));
        }

        // An unavailable network, no active network and a null context all give type 0.
        shadowOf(manager).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, null, false));
        assertEquals(0, NetworkUtils.getNetworkType(context));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(0, NetworkUtils.getNetworkType(context));
        assertEquals("", NetworkUtils.getNetworkApn(context));
        assertEquals(0, NetworkUtils.getNetworkType(null));
    }

    private static NetworkInfo network(int type, String apn, boolean available) {
        // Builds a connected NetworkInfo of the given type with the given availability, and sets
        // the APN as its extra info through the shadow.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, available, NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(apn);
        return info;
    }
}
