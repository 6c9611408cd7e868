/*
 * Drives HomeActivity under Robolectric with a configured merchant and a logged-in clerk. It
 * checks what the home screen shows and where each of its entries leads. Each test starts from
 * freshDevice() and opens Home through openHome(), so the figures have already loaded. It then
 * acts on views directly and reads the started Intent back from nextStarted(). startedScreen()
 * turns a click into a short label for the opened screen. menuEntry(), chooseMallMenu() and
 * findList() reach rows inside the tab-4 list and the mall popup. The tests also cover key
 * rotation, the stale-session alert, the JavaScript bridge, the mall QR code and share menu,
 * logout and location updates.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import static com.example.kyle.yixinu_jinxiao_v1.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.utils.ACache;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import host.DeviceGeocoder;
import wendu.dsbridge.DWebView;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        freshDevice();
    }

    /**
     * Starts Home and returns only once the first cell of grid1 reads something other than "00".
     * Later assertions therefore see the figures the server sent, not whatever the grid held
     * before loading finished.
     */
    private static HomeActivity openHome() throws Exception {
        final HomeActivity home = start(HomeActivity.class);
        waitFor(() -> !"00".equals(texts(home.findViewById(R.id.grid1)).get(0)));
        return home;
    }

    /**
     * Runs a click, lets queued work finish, and names the screen it opened, or returns null when
     * nothing was started. The name is the short class name with ".activity." removed, plus ":"
     * and the show_page extra when present. For example, a click starting
     * ".activity.v2_common_web" with show_page "order" yields "v2_common_web:order". One starting
     * ".activity.CustomerVisitActivity" with no extra yields "CustomerVisitActivity".
     */
    private static String startedScreen(Runnable click) throws Exception {
        click.run();
        settle(0);
        Intent started = nextStarted();
        if (started == null) {
            return null;
        }
        String page = started.getStringExtra("show_page");
        return started.getComponent().getShortClassName().replace(".activity.", "") + (page == null ? "" : ":" + page);
    }

    @Test
    public void homeShowsClerkAndTodaysFiguresAndEveryEntryOpensItsScreen() throws Exception {
        loggedInClerk();
        final HomeActivity home = openHome();
        assertEquals("张三(业务员)", text(home, R.id.textView9));
        assertEquals("zhangsan", text(home, R.id.textView14));
        // the clerk's orders of today: 9 x 3.00 (the 10th given free) + 4 x 4.50 and 24 x 5.00 - 2.00; two visits; first of three clerks
        assertEquals(asList("163.00", "今日销售", "2", "今日巡店", "1/3", "业绩排名"), texts(home.findViewById(R.id.grid1)));

        // Each figure opens v2_common_web with its own page, in grid order; the position is passed
        // as both the position and the id of the item click.
        final GridView figures = (GridView) home.findViewById(R.id.grid1);
        String[] figurePages = {"v2_common_web:order", "v2_common_web:xundianjilu", "v2_common_web:yejipaiming"};
        for (int i = 0; i < figurePages.length; i++) {
            final int position = i;
            assertEquals(figurePages[i], startedScreen(() -> figures.performItemClick(null, position, position)));
        }
        final GridView grid = (GridView) home.findViewById(R.id.grid2);
        String[] gridScreens = {"v2_common_web:order", "v2_chuhuo", "CustomerVisitActivity", "v2_common_web:shangpingguanli",
                "v2_kehuguanli", "v2_common_web:yewuyuan", "v2_common_web:shoukuan", "v2_common_web:shanghuxingxi", "v2_common_web:help"};
        // The count is checked first, so an extra or missing entry fails here instead of shifting
        // every later expectation by one.
        assertEquals(gridScreens.length, grid.getAdapter().getCount());
        for (int i = 0; i < gridScreens.length; i++) {
            // Each entry view is built fresh from the adapter and clicked on itself, so the test
            // relies on the click being handled by the view the adapter returns rather than by a
            // grid item listener.
            final View entry = grid.getAdapter().getView(i, null, grid);
            assertEquals(gridScreens[i], startedScreen(() -> entry.performClick()));
        }

        // Tabs are switched by index: 1 loads a help-search URL, 2 the merchant's apiurl, 3 the
        // bundled asset page, and 4 the settings menu.
        TabHost tabs = (TabHost) home.findViewById(R.id.tabhost_1);
        tabs.setCurrentTab(1);
        assertEquals("http://api.mch.example/getcontent/help/?search=%E5%AE%98%E6%96%B9%E5%85%AC%E5%91%8A",
                shadowOf((DWebView) home.findViewById(R.id.webview2)).getLastLoadedUrl());
        // http:// pages load on a device only with cleartext traffic allowed
        assertTrue((home.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
        tabs.setCurrentTab(2);
        assertEquals("https://api.shop.example/m10001/", shadowOf((DWebView) home.findViewById(R.id.webview)).getLastLoadedUrl());
        tabs.setCurrentTab(3);
        // Tab 3 holds its own view with the id webview, so the lookup starts from tab3; the
        // activity-wide lookup used for tab 2 returns a different view with the same id.
        DWebView all = (DWebView) home.findViewById(R.id.tab3).findViewById(R.id.webview);
        assertEquals("file:///android_asset/home_tab3.html", shadowOf(all).getLastLoadedUrl());
        assertEquals("全部应用", all.getTitle());
        tabs.setCurrentTab(4);
        settle(0);
        ListView menu = (ListView) home.findViewById(R.id.home_tab4_menu);
        // Five entries are checked here; position 5 is logout, which is tested separately because
        // it ends the session.
        String[] menuScreens = {"v2_common_web:shanghushengji", "systemsettings", "v2_common_web:xiugaimima", "v2_common_web:yijianfankui", "v2_about"};
        for (int i = 0; i < menuScreens.length; i++) {
            final View entry = menuEntry(menu, i);
            assertEquals(menuScreens[i], startedScreen(() -> entry.performClick()));
        }
    }

    @Test
    public void homeDataRotatesTheKeyAndAStaleSessionShowsTheLogoutAlert() throws Exception {
        // Starts from a second merchant and clerk 3 instead of loggedInClerk(), so the key seen
        // afterwards can only come from the home-data response.
        prefs().edit().putString("mchid", "10002").putString("apiurl", "https://api.shop.example/m10002/").putString("key", "k10002-90be4f")
                .putInt("clerk_id", 3).putString("token", "t3-initial").commit();
        openHome();
        assertEquals("k10002-rotated", prefs().getString("key", ""));

        // The clerk's stored token is overwritten with one from another login, so the server
        // treats the session as stale and Home shows the logout alert with its close button.
        loggedInClerk();
        prefs().edit().putString("token", "t1-from-another-login").commit();
        start(HomeActivity.class);
        waitFor(() -> dialogText().contains("登录已失效，请重新登录"));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.closewindow));
    }

    @Test
    public void pageBridgeOpensScreensAndAnswersConfigAndTime() throws Exception {
        loggedInClerk();
        HomeActivity home = openHome();
        ((TabHost) home.findViewById(R.id.tabhost_1)).setCurrentTab(3);
        DWebView page = (DWebView) home.findViewById(R.id.tab3).findViewById(R.id.webview);

        // The bridge object is fetched by its JavaScript name, and its methods are invoked by
        // reflection, as the page would call them; get_config answers with a JSON string of
        // session and location values.
        Object plain = shadowOf(page).getJavascriptInterface("yixinu");
        JSONObject config = new JSONObject((String) plain.getClass().getMethod("get_config").invoke(plain));
        assertEquals("https://api.shop.example/m10001/", config.getString("apiurl"));
        assertEquals("10001", config.getString("mchid"));
        assertEquals("t1-initial", config.getString("token"));
        assertEquals("1", config.getString("clerk_id"));
        assertEquals(String.valueOf(LAT), config.getString("lat"));
        assertEquals(1, config.getInt("delivery_ware"));
        // getLocationTime answers in seconds since the epoch, so it is compared with
        // currentTimeMillis()/1000 and allowed 5 seconds of drift.
        long time = Long.parseLong((String) plain.getClass().getMethod("getLocationTime").invoke(plain));
        assertTrue(Math.abs(time - System.currentTimeMillis() / 1000) < 5);

        // Each pair maps a jumppage name to the expected label, in the same form startedScreen()
        // builds.
        String[][] pages = {{"xundianjilu", "v2_xundianjilu"}, {"xiaoshoudingdan", "v2_common_web:order"}, {"diaoboshengqing", "v2_common_web:diaobo"},
                {"kehuguanli", "v2_kehuguanli"}, {"xundianqiandao", "CustomerVisitActivity"}, {"tianjiakehu", "AddCustomerActivity"},
                {"shoukuan", "v2_common_web:shoukuan"}};
        // a customer opened for editing earlier is not what 添加客户 opens
        prefs().edit().putString("edit_customer_info", "{\"id\":\"103\"}").commit();
        for (String[] jump : pages) {
            // The argument is the JSON a page script would send: the page name and an empty param.
            bridgeCall(page, "jumppage", "{\"page\":\"" + jump[0] + "\",\"param\":\"\"}");
            Intent started = nextStarted();
            String page2 = started.getStringExtra("show_page");
            assertEquals(jump[1], started.getComponent().getShortClassName().replace(".activity.", "") + (page2 == null ? "" : ":" + page2));
            // For xundianjilu the screen also receives a param extra of "1", the same value as the
            // clerk_id that get_config reported.
            if (jump[0].equals("xundianjilu")) {
                assertEquals("1", started.getStringExtra("param"));
            }
        }
        // Checked only after every jump, so the test pins the end state rather than which jump
        // cleared the entry.
        assertFalse(prefs().contains("edit_customer_info"));
    }

    @Test
    public void mallMenuShowsTheServersQrCodeSharesAndOpensShareSettings() throws Exception {
        loggedInClerk();
        HomeActivity home = openHome();
        final ACache cache = ACache.get(home);
        // The QR image reaches ACache asynchronously, so it is awaited; decoding it must give the
        // merchant's apiurl.
        waitFor(() -> cache.getAsBitmap("mallqrcode") != null);
        assertEquals("https://api.shop.example/m10001/", decodeQr(cache.getAsBitmap("mallqrcode")));

        ((TabHost) home.findViewById(R.id.tabhost_1)).setCurrentTab(2);
        settle(0);
        // Mall menu positions used here: 3 shows the QR dialog, 0 shares, and 2 opens share
        // settings.
        chooseMallMenu(home, 3);
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        assertNotNull(((ImageView) qr.findViewById(R.id.imageView4)).getDrawable());
        qr.findViewById(R.id.closewindow).performClick();
        assertFalse(qr.isShowing());

        cache.put("wx_share_setting_title", "张三的小店");
        chooseMallMenu(home, 0);
        // the share request reaches the WeChat SDK, which refuses it: WeChat is not installed
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(log -> log.msg.startsWith("sendReq failed")));
        // Sharing starts no activity; the SDK's log line is its only visible effect.
        assertNull(nextStarted());

        chooseMallMenu(home, 2);
        assertEquals(v2_share_setting.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToLogin() throws Exception {
        loggedInClerk();
        HomeActivity home = openHome();
        ((TabHost) home.findViewById(R.id.tabhost_1)).setCurrentTab(4);
        settle(0);
        ListView menu = (ListView) home.findViewById(R.id.home_tab4_menu);
        // Position 5 is the logout row that follows the five screens checked in the first test.
        menuEntry(menu, 5).performClick();
        assertTrue(home.isFinishing());
        assertEquals(Main2Activity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(0, prefs().getInt("clerk_id", 0));
        assertFalse(prefs().contains("clerk_name"));
        assertFalse(prefs().contains("clerk_info"));
        // Runs work posted up to a second later, so leftovers from logout do not reach the next
        // start.
        settle(1000);

        // Restoring clerk_id alone does not bring the session back: the server rejects it and Home
        // shows the logout alert.
        prefs().edit().putInt("clerk_id", 1).commit();
        start(HomeActivity.class);
        waitFor(() -> dialogText().contains("登录已失效，请重新登录"));
    }

    @Test
    public void locationFixesReachTheCustomerPrefsAndTheHomeAddress() throws Exception {
        loggedInClerk();
        HomeActivity home = openHome();
        // Before any simulated fix, the address comes from the test setup's location and is shown
        // as province, city, district and street joined without separators.
        assertEquals("北京市北京市东城区东长安街1号", text(home, R.id.textview_home_address));

        Address moved = new Address(Locale.CHINA);
        moved.setAdminArea("浙江省");
        moved.setLocality("杭州市");
        moved.setSubLocality("西湖区");
        moved.setAddressLine(0, "浙江省杭州市西湖区文三路90号");
        // The geocoder result is set before the fix is sent, because Home resolves each fix
        // through it.
        DeviceGeocoder.setAddresses(Collections.singletonList(moved));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.2741);
        fix.setLongitude(120.1551);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle(0);

        // The fix is written to the separate "customer" preferences, which hold both the
        // coordinates and the geocoded parts.
        android.content.SharedPreferences customer = home.getSharedPreferences("customer", Context.MODE_PRIVATE);
        assertEquals("30.2741", customer.getString("lat", ""));
        assertEquals("120.1551", customer.getString("lng", ""));
        assertEquals("浙江省", customer.getString("province", ""));
        assertEquals("杭州市", customer.getString("city", ""));
        assertEquals("西湖区", customer.getString("district", ""));
        assertEquals("浙江省杭州市西湖区文三路90号", customer.getString("fulladress", ""));
        // detailadress is the address line with province, city and district cut from its start.
        // Here "浙江省杭州市西湖区文三路90号" minus "浙江省", "杭州市" and "西湖区" leaves "文三路90号".
        assertEquals("文三路90号", customer.getString("detailadress", ""));
        assertEquals("浙江省杭州市西湖区文三路90号", text(home, R.id.textview_home_address));
    }

    /**
     * Each menu row is inflated through the adapter, and its child home_tab4_menu_item_click11 is
     * returned, because the click is performed on that child rather than on the row.
     */
    private static View menuEntry(ListView menu, int position) {
        return menu.getAdapter().getView(position, null, menu).findViewById(R.id.home_tab4_menu_item_click11);
    }

    /**
     * Opens the mall popup as the menu button would, finds the list inside the latest popup window
     * and clicks the row at the given position. Queued work runs before and after, so the popup
     * exists and the choice takes effect.
     */
    private static void chooseMallMenu(HomeActivity home, int position) throws Exception {
        home.onClickMenuActMall(home.findViewById(R.id.content_home_tab_mall_id));
        settle(0);
        ListView items = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        items.performItemClick(items.getChildAt(position), position, position);
        settle(0);
    }

    /**
     * Depth-first search that returns the first ListView in child order, the view itself included,
     * or null when the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Copies the bitmap's ARGB pixels row by row, with a stride equal to the width, and decodes
     * them with ZXing. decode throws when no code is found, so a blank image fails the test.
     */
    private static String decodeQr(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /**
     * Builds an ArrayList to compare with the list from texts(); List.equals compares elements in
     * order, whatever the implementation.
     */
    private static List<String> asList(String... items) {
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, items);
        return list;
    }
}
