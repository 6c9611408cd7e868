package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting: Robolectric's own TabHost shadows keep tabs in a list of their own and never add
 * their indicator views, so the screen's tab bar stays empty. These shadows implement nothing, so
 * TabHost and its TabSpec run their real code, as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
