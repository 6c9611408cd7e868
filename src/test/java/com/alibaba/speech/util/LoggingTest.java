/*
 * Tests Logger's levels and its disable switch, SpeechLog's tag prefix, and NetworkUtil's
 * connectivity check, using Robolectric's ShadowLog and a shadow ConnectivityManager.
 */
package com.alibaba.speech.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @After
    public void reset() {
        // Logger and NetworkUtil keep static state, so it is reset after each test. Without this,
        // a disabled logger or an injected manager would carry into the next test.
        Logger.enable();
        NetworkUtil.connectivityManager = null;
    }

    @Test
    public void loggerWritesEachLevelUntilDisabledAndSpeechLogPrefixesItsTag() {
        Logger.debug("T", "d");
        Logger.info("T", "i");
        Logger.warn("T", "w");
        Logger.error("T", "e");
        Logger.disable();
        Logger.error("T", "hidden");
        SpeechLog.infoWithTag("Asr", "started");
        SpeechLog.error("failed");

        List<ShadowLog.LogItem> logs = new ArrayList<>();
        // Only tags starting with T or Speech are kept, so log lines from the runtime itself do
        // not change the count.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("T") || item.tag.startsWith("Speech")) {
                logs.add(item);
            }
        }
        // Six entries: one for each of the four levels, none for the error logged after disable,
        // and both SpeechLog lines, which still appear after Logger.disable().
        assertEquals(6, logs.size());
        int[] levels = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
        for (int i = 0; i < levels.length; i++) {
            assertEquals(levels[i], logs.get(i).type);
            assertEquals("T", logs.get(i).tag);
        }
        // infoWithTag puts "Speech" in front of the given tag, while error uses "Speech" alone.
        assertEquals("SpeechAsr", logs.get(4).tag);
        assertEquals("Speech", logs.get(5).tag);
    }

    @Test
    public void networkIsAvailableOnlyWhenTheHostHasAConnectedNetwork() {
        // With no manager injected, the check reports the network as available.
        assertTrue(NetworkUtil.isNetworkAvailable());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Injecting the shadowed manager makes the check use the network states set below.
        NetworkUtil.connectivityManager = connectivity;
        // Mobile down and Wi-Fi up still counts as available, so one connected network is enough.
        setNetwork(connectivity, ConnectivityManager.TYPE_MOBILE, false);
        setNetwork(connectivity, ConnectivityManager.TYPE_WIFI, true);
        assertTrue(NetworkUtil.isNetworkAvailable());

        setNetwork(connectivity, ConnectivityManager.TYPE_WIFI, false);
        // With both networks down, it reports unavailable and logs a message under the Websocket
        // tag.
        assertFalse(NetworkUtil.isNetworkAvailable());
        assertEquals("network is not connected", ShadowLog.getLogsForTag("Websocket").get(0).msg);
    }

    /**
     * Builds a network info for the given type whose detailed and plain states agree, both
     * connected or both disconnected.
     */
    private static void setNetwork(ConnectivityManager connectivity, int type, boolean connected) {
        shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
