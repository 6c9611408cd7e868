/*
 * Robolectric tests for the DWebView page hosts v2_common_web, v2_diaobo, v2_orders and
 * v3_webview, and for the CaptureActivity scanner. A host is started, with a show_page extra where
 * needed, and the tests check the URL it loads, the JavaScript it evaluates, and how calls made
 * through bridgeCall answer or navigate. Robolectric runs no page scripts, so page-finished
 * callbacks are invoked by hand and followed by settle. Scanning is simulated by writing a PNG
 * into the DCIM folder that CaptureActivity decodes, then handing its result back to the host.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import static com.example.kyle.yixinu_jinxiao_v1.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import wendu.dsbridge.DWebView;

@RunWith(RobolectricTestRunner.class)
public class PageHostTest {

    @Before
    public void setUp() throws Exception {
        freshDevice();
        loggedInClerk();
        homeVisited();
    }

    /**
     * The show_page extra chooses which page a host loads; for example, yejipaiming loads the
     * asset of the same name.
     */
    private static <T extends Activity> T host(Class<T> type, String showPage) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("show_page", showPage));
    }

    private static DWebView web(Activity screen) {
        return (DWebView) screen.findViewById(R.id.webview);
    }

    /** A picture the device's camera left in its folder (DCIM): the code drawn in black on white. */
    private static void cameraFrame(String text, BarcodeFormat format, int width, int height) throws Exception {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (text != null) {
            BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
            // encode is asked for exactly width by height, so each matrix cell maps to one pixel.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    frame.setPixel(x, y, code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
        } else {
            // A null text gives a plain white frame, which holds no code to find.
            frame.eraseColor(0xFFFFFFFF);
        }
        File camera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        camera.mkdirs();
        // nanoTime keeps file names unique, so frames written one after another do not overwrite
        // each other.
        File picture = new File(camera, "frame" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The timestamp is a second ahead of the clock, so the newest frame written also has the
        // latest modification time in the folder.
        picture.setLastModified(System.currentTimeMillis() + 1000);
    }

    /**
     * Covers page loading and initpage after the page finishes, getconfig on both bridges, the
     * jumppage, orderinfo, jumppay and startpay calls, and the action menu on four pages.
     */
    @Test
    public void commonHostShowsItsPageAndRunsItsBridge() throws Exception {
        v2_common_web screen = host(v2_common_web.class, "yejipaiming");
        DWebView page = web(screen);
        assertEquals("file:///android_asset/yejipaiming.html", shadowOf(page).getLastLoadedUrl());
        // Robolectric never finishes a page load, so the callback is fired here, and settle runs
        // the work it posts.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        settle(0);
        assertEquals("业绩排名", text(screen, R.id.textView33));
        // The address is passed JSON-quoted, which escapes each slash as \/.
        assertEquals("initpage(\"https:\\/\\/api.shop.example\\/m10001\\/\")", shadowOf(page).getLastEvaluatedJavascript());
        assertEquals("https://api.mch.vendor.example/getcontent/help/", shadowOf(web(host(v2_common_web.class, "help"))).getLastLoadedUrl());

        JSONObject config = new JSONObject(bridgeCall(page, "getconfig", "{}"));
        assertEquals("1", config.getString("clerk_role"));
        assertEquals("k10001-5a7d2c", config.getString("key"));
        // The plain interface is registered under the empty name, and its class is not visible
        // here, so its methods are called by reflection.
        Object plain = shadowOf(page).getJavascriptInterface("");
        assertEquals("860000000000001", new JSONObject((String) plain.getClass().getMethod("get_config").invoke(plain)).getString("imei"));
        assertEquals("北京市", (String) plain.getClass().getMethod("getcityname").invoke(plain));

        bridgeCall(page, "jumppage", "{\"page\":\"shoukuan\",\"param\":\"5\"}");
        assertEquals("file:///android_asset/shoukuan.html?param=5", shadowOf(page).getLastLoadedUrl());
        // An empty page name starts v2_xundianjilu with param as an extra instead of loading an
        // asset.
        bridgeCall(page, "jumppage", "{\"page\":\"\",\"param\":\"1\"}");
        Intent records = nextStarted();
        assertEquals(v2_xundianjilu.class.getName(), records.getComponent().getClassName());
        assertEquals("1", records.getStringExtra("param"));
        // Here the id is sent under the empty key, and the call answers an empty string.
        assertEquals("", bridgeCall(page, "orderinfo", "{\"\":\"301\"}"));
        assertEquals("file:///android_asset/orderinfo.html?id=301", shadowOf(page).getLastLoadedUrl());
        assertEquals("", bridgeCall(page, "jumppay", "{\"level\":\"2\",\"type\":\"year\"}"));
        assertEquals("file:///android_asset/shouyingtai.html?level=2&type=year", shadowOf(page).getLastLoadedUrl());
        assertEquals("", bridgeCall(page, "startpay", "{\"prepayid\":\"wx201\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"1\",\"sign\":\"s\"}"));
        // A logged sendReq failed line under this tag shows the startpay parameters got as far as
        // the send.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(log -> log.msg.startsWith("sendReq failed")));

        v2_common_web stock = host(v2_common_web.class, "kucunpandian");
        assertEquals("操作", text(stock, R.id.btnedit));
        stock.onClickMenuAct(null);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("file:///android_asset/kucunpandian.html", shadowOf(web(stock)).getLastLoadedUrl());
        v2_common_web orders = host(v2_common_web.class, "order");
        orders.onClickMenuAct(null);
        assertEquals("file:///android_asset/xiaoshoutongji.html", shadowOf(web(orders)).getLastLoadedUrl());
        v2_common_web goods = host(v2_common_web.class, "shangpingguanli");
        goods.onClickMenuAct(null);
        assertEquals("file:///android_asset/shangpingtianjia.html", shadowOf(web(goods)).getLastLoadedUrl());
        v2_common_web payments = host(v2_common_web.class, "shoukuan");
        // After the page moves to orderinfo, the menu loads shoukuan.html again.
        web(payments).loadUrl("file:///android_asset/orderinfo.html?id=301");
        payments.onClickMenuAct(null);
        assertEquals("file:///android_asset/shoukuan.html", shadowOf(web(payments)).getLastLoadedUrl());
    }

    /**
     * The picked address string is split so that the street field keeps only what follows
     * province, city and district: 浙江省杭州市西湖区文三路90号 without 浙江省, 杭州市 and 西湖区 leaves 文三路90号. The
     * picker then finishes, and a new form still shows the values.
     */
    @Test
    public void pickedAddressPrefillsTheAddCustomerForm() throws Exception {
        v2_common_web picker = host(v2_common_web.class, "select_address_addcus");
        assertEquals("file:///android_asset/select_address.html?param=addcus", shadowOf(web(picker)).getLastLoadedUrl());
        bridgeCall(web(picker), "select_address", "{\"province\":\"浙江省\",\"city\":\"杭州市\",\"district\":\"西湖区\","
                + "\"address\":\"浙江省杭州市西湖区文三路90号\",\"lat\":\"30.2741\",\"lng\":\"120.1551\"}");
        assertTrue(picker.isFinishing());
        assertEquals(AddCustomerActivity.class.getName(), nextStarted().getComponent().getClassName());
        AddCustomerActivity form = start(AddCustomerActivity.class);
        assertEquals("浙江省", text(form, R.id.addcostomer_province));
        assertEquals("西湖区", text(form, R.id.addcostomer_district));
        assertEquals("文三路90号", text(form, R.id.addcostomer_storeadress));
        assertEquals("30.2741", text(form, R.id.addcostomer_lat));
    }

    @Test
    public void scannedCodeReachesThePage() throws Exception {
        cameraFrame("6901939621004", BarcodeFormat.EAN_13, 380, 120);
        v2_common_web screen = host(v2_common_web.class, "shangpingguanli");
        bridgeCall(web(screen), "scanQrcode", "{}");
        // The host starts the scanner for a result, so the request is taken from the shadow rather
        // than from nextStarted.
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // setup runs the scan on the frame just written, and the activity sets its result before
        // the test reads it.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // Robolectric does not pass results between activities, so the capture's code and intent
        // are handed to the host by hand.
        shadowOf(screen).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        settle(0);
        assertEquals("tianjiatiaoma(\"6901939621004\")", shadowOf(web(screen)).getLastEvaluatedJavascript());
    }

    /**
     * The QR frame gives RESULT_OK with its text under result; the blank frame gives
     * RESULT_CANCELED with no intent.
     */
    @Test
    public void captureDecodesQrCodesAndBarcodesAndAnswersNothingWithoutACode() throws Exception {
        cameraFrame("https://api.shop.example/m10001/", BarcodeFormat.QR_CODE, 240, 240);
        CaptureActivity qr = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        assertEquals("https://api.shop.example/m10001/", shadowOf(qr).getResultIntent().getStringExtra("result"));

        cameraFrame(null, null, 200, 200);
        CaptureActivity blank = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(blank).getResultCode());
        assertNull(shadowOf(blank).getResultIntent());
    }

    @Test
    public void transferPageLoadsAndAnswersConfig() throws Exception {
        v2_diaobo screen = start(v2_diaobo.class);
        assertEquals("file:///android_asset/diaobo.html", shadowOf(web(screen)).getLastLoadedUrl());
        // getconfig on this page answers apiurl and delivery_ware, the latter as the number 1.
        JSONObject config = new JSONObject(bridgeCall(web(screen), "getconfig", "{}"));
        assertEquals("https://api.shop.example/m10001/", config.getString("apiurl"));
        assertEquals(1, config.getInt("delivery_ware"));
    }

    @Test
    public void ordersPageOpensOrderInfoAndSalesOverview() throws Exception {
        v2_orders screen = start(v2_orders.class);
        DWebView page = web(screen);
        assertEquals("file:///android_asset/order.html", shadowOf(page).getLastLoadedUrl());
        // Unlike v2_common_web, whose orderinfo answers an empty string, this page's orderinfo
        // answers ok.
        assertEquals("ok", bridgeCall(page, "orderinfo", "{\"id\":\"302\"}"));
        assertEquals("file:///android_asset/orderinfo.html?id=302", shadowOf(page).getLastLoadedUrl());
        assertEquals("t1-initial", new JSONObject(bridgeCall(page, "getconfig", "{}")).getString("token"));
        // The menu starts v2_common_web with show_page xiaoshoutongji instead of loading a page in
        // place.
        screen.onClickMenuAct(null);
        Intent overview = nextStarted();
        assertEquals(v2_common_web.class.getName(), overview.getComponent().getClassName());
        assertEquals("xiaoshoutongji", overview.getStringExtra("show_page"));
    }

    @Test
    public void v3HostAnswersConfigAndHandsPaymentParametersToTheNextPage() throws Exception {
        v3_webview screen = host(v3_webview.class, "shouyingtai");
        DWebView page = web(screen);
        assertEquals("1", new JSONObject(bridgeCall(page, "getconfig", "{}")).getString("clerk_id"));
        // jumppay here loads no URL; it keeps a receive_parameters call in pendingScript and
        // reloads through loadDataWithBaseURL on the asset folder.
        assertEquals("ok", bridgeCall(page, "jumppay", "{\"level\":\"3\",\"type\":\"vip\"}"));
        assertEquals("window.receive_parameters(\"3\",\"vip\")", screen.pendingScript);
        assertEquals("file:///android_asset/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        // a picture of the page that fails to load leaves the page shown
        shadowOf(page).getWebViewClient().onReceivedError(page, new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("https://api.shop.example/m10001/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        }, null);
        assertEquals(android.view.View.VISIBLE, page.getVisibility());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        settle(0);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("initpage("));
        assertEquals("ok", bridgeCall(page, "startpay", "{\"prepayid\":\"wx301\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"2\",\"sign\":\"s\"}"));
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(log -> log.msg.startsWith("sendReq failed")));
    }
}
