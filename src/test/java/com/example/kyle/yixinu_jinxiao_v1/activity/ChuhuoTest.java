package com.example.kyle.yixinu_jinxiao_v1.activity;

import static com.example.kyle.yixinu_jinxiao_v1.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.utils.ACache;
import com.printer.BluetoothPrinter;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import wendu.dsbridge.DWebView;

@RunWith(RobolectricTestRunner.class)
public class ChuhuoTest {
    private static final String PRINTER = "00:11:22:33:44:55";
    private static final Charset GB2312 = Charset.forName("GB2312");

    @Before
    public void setUp() throws Exception {
        freshDevice();
        loggedInClerk();
    }

    private static DWebView page(v2_chuhuo screen) {
        return (DWebView) screen.findViewById(R.id.webview);
    }

    private static String line(String goodsId, String name, String price, String num, String total) {
        return "{\"goods_id\":\"" + goodsId + "\",\"goods_name\":\"" + name + "\",\"goods_taioma\":\"690000" + goodsId + "\",\"price\":\"" + price
                + "\",\"num\":\"" + num + "\",\"\":\"瓶\",\"sone\":\"0\",\"total\":\"" + total + "\"}";
    }

    private static String draft(String orderid, String customerId, String customer, String note, String... lines) {
        return "{\"orderid\":\"" + orderid + "\",\"customer_id\":\"" + customerId + "\",\"customer_name\":\"" + customer + "\",\"note\":\"" + note
                + "\",\"goods\":[" + String.join(",", lines) + "]}";
    }

    private static void pairPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        prefs().edit().putString("Bluetooth_address", PRINTER).putString("Bluetooth_name", "小票打印机").commit();
    }

    @Test
    public void orderEntrySavesDraftsAndSubmitsOrdersToTheServer() throws Exception {
        v2_chuhuo screen = start(v2_chuhuo.class);
        DWebView web = page(screen);
        assertEquals("file:///android_asset/chuhuokaidanv2.html", shadowOf(web).getLastLoadedUrl());
        JSONObject config = new JSONObject(bridgeCall(web, "getconfig", "{}"));
        assertEquals("t1-initial", config.getString("token"));
        assertEquals(1, config.getInt("delivery_ware"));
        Object plain = shadowOf(web).getJavascriptInterface("");
        assertEquals("1", (String) plain.getClass().getMethod("get_clerk_role").invoke(plain));
        assertEquals(0, new JSONObject(screen.get_config()).getInt("config_12"));
        assertTrue(screen.get_date_ym().matches("\\d{6}"));

        String id = bridgeCall(web, "save", draft("", "101", "好邻居便利店", "周一送货", line("201", "可口可乐330ml", "3.00", "6", "18.00")));
        assertTrue(id.matches("\\d+"));
        assertEquals(id, new JSONArray(bridgeCall(web, "openlist", "{\"search\":\"\"}")).getJSONObject(0).getString("orderid"));

        bridgeCall(web, "tijiao", "{\"customer_id\":\"101\",\"note\":\"周一送货\",\"goods\":[{\"goods_id\":\"201\",\"num\":\"6\",\"sone\":\"1\",\"price\":\"3.00\"}]}");
        final ListView goods = (ListView) start(selectGoods.class, new android.content.Intent(screen, selectGoods.class)
                .putExtra("from", "chuohuokaidan").putExtra("user_id", "101").putExtra("goods_name", "可乐")).findViewById(R.id.goodslist2);
        waitFor(() -> goods.getAdapter() != null && goods.getAdapter().getCount() == 1);
        // six units leave the store, one of them given free
        assertEquals("库存：94", texts(goods.getAdapter().getView(0, null, goods)).get(2));

        String answer = bridgeCall(web, "post", "{\"data\":\"{\\\"clerk_id\\\":\\\"1\\\",\\\"user_id\\\":\\\"102\\\",\\\"delivery_ware\\\":\\\"1\\\",\\\"comment\\\":\\\"\\\","
                + "\\\"goodslist\\\":[{\\\"goods_id\\\":\\\"205\\\",\\\"num\\\":\\\"2\\\",\\\"sone\\\":\\\"0\\\"}]}\"}");
        // the raw answer reaches the page's callback later
        assertNull(answer);
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("开单成功"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("cb(\"{\\\"errcode\\\":0"));

        bridgeCall(web, "create", "{}");
        assertEquals("file:///android_asset/chuhuokaidanv2.html", shadowOf(web).getLastLoadedUrl());
        bridgeCall(web, "jumppage", "{\"page\":\"order\",\"param\":\"7\"}");
        assertEquals("file:///android_asset/order.html?param=7", shadowOf(web).getLastLoadedUrl());
        bridgeCall(web, "copyorder", "{\"\":\"" + id + "\"}");
        assertEquals("file:///android_asset/chuhuokaidanv2.html?id=" + id, shadowOf(web).getLastLoadedUrl());

        prefs().edit().putString("mchid", "10002").putString("apiurl", "https://api.shop.example/m10002/").putString("key", "k10002-90be4f")
                .putInt("clerk_id", 3).putString("token", "t3-initial").commit();
        DWebView expired = page(start(v2_chuhuo.class));
        bridgeCall(expired, "tijiao", "{\"customer_id\":\"105\",\"note\":\"\",\"goods\":[{\"goods_id\":\"213\",\"num\":\"1\",\"sone\":\"0\"}]}");
        waitFor(() -> dialogText().contains("升级提示："));
        assertTrue(dialogText().contains("您的套餐已于"));
        assertTrue(dialogText().contains("是否现在前往续费升级？"));
    }

    @Test
    public void draftsLoadWithTheirLinesAreFoundBySearchAndDeleted() throws Exception {
        DWebView web = page(start(v2_chuhuo.class));
        String first = bridgeCall(web, "save", draft("", "101", "好邻居便利店", "", line("201", "可口可乐330ml", "3.00", "6", "18.00"),
                line("202", "康师傅红烧牛肉面", "4.50", "2", "9.00")));
        Thread.sleep(1100);
        String second = bridgeCall(web, "save", draft("", "102", "鑫鑫超市", "", line("205", "青岛啤酒500ml", "5.00", "24", "120.00")));

        JSONObject loaded = new JSONObject(bridgeCall(web, "loadorder", "{\"\":\"" + first + "\"}"));
        assertEquals("好邻居便利店", loaded.getString("customer_name"));
        JSONArray lines = loaded.getJSONArray("goods");
        assertEquals(2, lines.length());
        assertEquals("可口可乐330ml", lines.getJSONObject(0).getString("name"));
        assertEquals("6", lines.getJSONObject(0).getString("num"));
        assertEquals("690000201", lines.getJSONObject(0).getString("tiaoma"));

        JSONArray all = new JSONArray(bridgeCall(web, "openlist", "{\"search\":\"\"}"));
        assertEquals(Arrays.asList(second, first), Arrays.asList(all.getJSONObject(0).getString("orderid"), all.getJSONObject(1).getString("orderid")));
        assertEquals(27.0, Double.parseDouble(all.getJSONObject(1).getString("total")), 1e-9);
        JSONArray found = new JSONArray(bridgeCall(web, "openlist", "{\"search\":\"鑫鑫\"}"));
        assertEquals(1, found.length());
        assertEquals(second, found.getJSONObject(0).getString("orderid"));

        Thread.sleep(1100);
        String edited = bridgeCall(web, "save", draft(first, "101", "好邻居便利店", "改单", line("201", "可口可乐330ml", "3.00", "1", "3.00")));
        assertFalse(edited.equals(first));
        assertEquals(2, new JSONArray(bridgeCall(web, "openlist", "{\"search\":\"\"}")).length());
        assertEquals("", bridgeCall(web, "delorder", "{\"\":\"" + edited + "\"}"));
        JSONArray left = new JSONArray(bridgeCall(web, "openlist", "{\"search\":\"\"}"));
        assertEquals(1, left.length());
        assertEquals(second, left.getJSONObject(0).getString("orderid"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void receiptPrintsThePagesRowsOnThePairedPrinter() throws Exception {
        DWebView web = page(start(v2_chuhuo.class));
        bridgeCall(web, "printpage", "{\"\":[[\"合计\",\"9.00\"]]}");
        assertEquals("没有配置打印机！", latestToast());

        pairPrinter();
        prefs().edit().putInt("config_12", 1).commit();
        final ACache cache = ACache.get(start(HomeActivity.class));
        waitFor(() -> cache.getAsBitmap("mallqrcode") != null);
        int before = BluetoothPrinter.receivedBytes(PRINTER).length;
        assertEquals("", bridgeCall(web, "printpage", "{\"\":[[\"textjustcenter\"],[\"textboldon\"],[\"示例商贸\\n\"],[\"textboldoff\"],"
                + "[\"textjustleft\"],[\"可乐\",\"2\",\"6.00\"],[\"合计\",\"6.00\"]]}"));
        byte[] receipt = Arrays.copyOfRange(BluetoothPrinter.receivedBytes(PRINTER), before, BluetoothPrinter.receivedBytes(PRINTER).length);
        String text = new String(receipt, GB2312);
        assertTrue(text.startsWith("\u001ba\u0001\u001bG\u0001示例商贸\n\u001bG\u0000\u001ba\u0000"));
        assertTrue(text.contains("可乐" + sp(16) + "2" + sp(5) + "6.00\n"));
        assertTrue(text.contains("合计" + sp(23) + "6.00\n"));
        // the mall QR: centred, then a GS v 0 raster image 360 dots (45 bytes) wide
        int raster = indexOf(receipt, new byte[]{0x1b, 'a', 1, 0x1d, 0x76, 0x30, 0, 45, 0});
        assertEquals("https://api.shop.example/m10001/", decodeRaster(receipt, raster + 3));

        DWebView fixed = page(start(v2_chuhuo.class));
        bridgeCall(fixed, "printpage_v1", "{}");
        assertTrue(new String(BluetoothPrinter.receivedBytes(PRINTER), GB2312).contains("收银员：张三\n"));
    }

    @Test
    public void printRowsBecomeTheirEscPosCommandsAndColumns() throws Exception {
        pairPrinter();
        DWebView web = page(start(v2_chuhuo.class));
        int before = BluetoothPrinter.receivedBytes(PRINTER).length;
        bridgeCall(web, "printpage", "{\"\":[[\"textsizex2\"],[\"textsizex1\"],[\"enter\"],[\"line\"],[\"textjustcenter\"],[\"textjustleft\"],"
                + "[\"textboldon\"],[\"textboldoff\"],[\"单号 SO1\\n\"],[\"客户\",\"好邻居便利店\"],[\"可乐\",\"2\",\"6.00\"],"
                + "[\"康师傅红烧牛肉面大碗装\",\"3\",\"13.50\"],[\"啤酒\",\"100\",\"1234567.00\"]]}");
        byte[] all = BluetoothPrinter.receivedBytes(PRINTER);
        String printed = new String(Arrays.copyOfRange(all, before, all.length), GB2312);
        assertEquals("\u001ba\u0001\u001ba\u0000\u001bG\u0001\u001bG\u0000单号 SO1\n"
                + "客户" + sp(15) + "好邻居便利店\n"
                + "可乐" + sp(16) + "2" + sp(5) + "6.00\n"
                // a long name gets its own line; the columns follow a dot
                + "康师傅红烧牛肉面大碗装\n." + sp(19) + "3" + sp(4) + "13.50\n"
                // no room for padding: the quantity stays whole
                + "啤酒" + sp(15) + "100" + "1234567.00\n", printed);
    }

    private static String sp(int n) {
        return new String(new char[n]).replace('\0', ' ');
    }

    /** Reads the GS v 0 image that starts at start back as a picture, and decodes its QR code. */
    private static String decodeRaster(byte[] data, int start) throws Exception {
        int rowBytes = (data[start + 4] & 0xff) | (data[start + 5] & 0xff) << 8;
        int width = rowBytes * 8;
        int height = (data[start + 6] & 0xff) | (data[start + 7] & 0xff) << 8;
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            boolean black = (data[start + 8 + i / width * rowBytes + i % width / 8] & (0x80 >> (i % 8))) != 0;
            pixels[i] = black ? 0xff000000 : 0xffffffff;
        }
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
    }

    private static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
