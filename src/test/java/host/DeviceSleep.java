package host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host setting: on a device SystemClock.sleep blocks its thread for that long, so other threads
 * run meanwhile; Robolectric's clock only moves its time on. This one does both.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class DeviceSleep extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }

    @Resetter
    public static void resetClock() {
        ShadowPausedSystemClock.reset();
    }
}
