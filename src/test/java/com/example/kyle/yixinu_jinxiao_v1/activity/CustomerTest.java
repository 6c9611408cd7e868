/*
 * Checks the customer screens against the server: adding and editing stores through
 * AddCustomerActivity, the web-based management page, the distance-sorted list with paging and
 * search, and the detail screen with its figures and map. Each test starts from a fresh device
 * with clerk 1 logged in and the home screen visited once, so a location fix is stored. Results
 * are confirmed by reading the server back through customersOnServer rather than only through the
 * UI.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import static com.example.kyle.yixinu_jinxiao_v1.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.g;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import wendu.dsbridge.DWebView;

@RunWith(RobolectricTestRunner.class)
public class CustomerTest {
    private static final String API = "https://api.shop.example/m10001/";

    @Before
    public void setUp() throws Exception {
        freshDevice();
        loggedInClerk();
        homeVisited();
    }

    /** The clerk's customers as the server lists them (page 1..n), through a signed call as the pages make it. */
    static JSONArray customersOnServer(String search) throws Exception {
        JSONArray all = new JSONArray();
        // Pages are requested from 1 upward, and their rows are appended in server order.
        for (int page = 1; ; page++) {
            Map<String, String> form = new HashMap<String, String>();
            form.put("clerk_id", "1");
            form.put("mchid", "10001");
            form.put("rand", "1");
            form.put("p", String.valueOf(page));
            form.put("search", search);
            form.put("lat", "0");
            form.put("lng", "0");
            // The signature is computed over the JSON of the form before "sign" is added. A fresh
            // v2_kehuguanli is started for each page only to reach its createSign.
            form.put("sign", start(v2_kehuguanli.class).createSign(new JSONObject(form).toString()));
            JSONObject answer = post(API + "app/load_customer", form);
            assertEquals(0, answer.getInt("errcode"));
            for (int i = 0; i < answer.getJSONArray("data").length(); i++) {
                all.put(answer.getJSONArray("data").get(i));
            }
            // Stops once the page number reaches total_pages. A total of 0 still returns after the
            // first page.
            if (page >= answer.getInt("total_pages")) {
                return all;
            }
        }
    }

    private static void submit(AddCustomerActivity form) throws Exception {
        form.findViewById(R.id.addcustomer_submit).performClick();
        // A failure toast does not end the wait, so a rejected submit surfaces as waitFor's
        // 15-second timeout.
        waitFor(() -> latestToast() != null && latestToast().endsWith("成功"));
    }

    @Test
    public void addCustomerSendsTheFormAndTheServerListsTheNewStore() throws Exception {
        AddCustomerActivity form = start(AddCustomerActivity.class);
        assertEquals("北京市", text(form, R.id.addcostomer_province));
        assertEquals("东城区", text(form, R.id.addcostomer_district));
        assertEquals("东长安街1号", text(form, R.id.addcostomer_storeadress));
        assertEquals(String.valueOf(LAT), text(form, R.id.addcostomer_lat));
        type(form, R.id.addcostomer_storename, "新华便利店");
        type(form, R.id.addcostomer_storebossname, "韩老板");
        type(form, R.id.addcostomer_storephoneno, "13700000199");
        ((RadioButton) form.findViewById(R.id.radioButton2)).setChecked(true);

        // The View argument is unused here. The call opens the photo-source dialog, and item 1
        // leads to the ACTION_PICK request asserted below.
        form.xuanzedianpuzhaopian(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity screen = shadowOf(form);
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answering the gallery pick makes the form start a crop request. The crop's answer hands
        // back a 150x150 bitmap under the "data" extra.
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        screen.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));

        submit(form);
        assertEquals("添加成功", latestToast());
        // Searching by the new name assumes the added store is the first row the server returns.
        JSONObject added = customersOnServer("新华便利店").getJSONObject(0);
        assertEquals("韩老板", added.getString("store_boss_name"));
        assertEquals("13700000199", added.getString("mobile"));
        assertEquals("东长安街1号", added.getString("address"));
        assertEquals("东城区", added.getString("county_name"));
        // The image URL is built from the server-assigned id; for example, id 106 gives API +
        // "avatar/106.png".
        assertEquals(API + "avatar/" + added.getInt("id") + ".png", added.getString("img"));
    }

    @Test
    public void addCustomerChecksEachRequiredField() throws Exception {
        AddCustomerActivity form = start(AddCustomerActivity.class);
        String[][] steps = {
                {null, null, "店铺名不能为空"},
                {"addcostomer_storename", "新华便利店", "店铺老板名不能为空"},
                {"addcostomer_storebossname", "韩老板", "电话号码不能为空"},
                {"addcostomer_storephoneno", "13700000199", "经纬度不能为空"},
        };
        // The lat field is prefilled from the location fix, so it is cleared for the fourth step
        // to reach the coordinates check.
        type(form, R.id.addcostomer_lat, "");
        // Each step fills one more field and submits again. The toast must name the next empty
        // field, so the order of the steps follows the order in which the form checks them.
        for (String[] step : steps) {
            if (step[0] != null) {
                // The view id is looked up from its resource name at run time.
                type(form, form.getResources().getIdentifier(step[0], "id", form.getPackageName()), step[1]);
            }
            form.findViewById(R.id.addcustomer_submit).performClick();
            assertEquals(step[2], latestToast());
        }
        // With every field filled, removing the active network makes the connectivity check the
        // one that fails.
        shadowOf((android.net.ConnectivityManager) form.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        form.findViewById(R.id.addcustomer_submit).performClick();
        assertEquals("当前无网络连接", latestToast());
        // a digest that begins with a zero byte keeps all 32 hex digits
        assertEquals("004e42a040f6238e60d0826a9a3d9574", form.md5("t168"));
    }

    @Test
    public void managementPageEditsAStoreWhichTheServerChanges() throws Exception {
        v2_kehuguanli page = start(v2_kehuguanli.class);
        DWebView web = (DWebView) page.findViewById(R.id.webview);
        assertEquals("file:///android_asset/kehuguanli.html", shadowOf(web).getLastLoadedUrl());
        // The lat in the config comes from the fix stored by homeVisited in setUp.
        JSONObject config = new JSONObject(bridgeCall(web, "getconfig", "{}"));
        assertEquals("k10001-5a7d2c", config.getString("key"));
        assertEquals("t1-initial", config.getString("token"));
        assertEquals(String.valueOf(LAT), config.getString("lat"));
        assertTrue(page.get_date().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(page.get_date_ym().matches("\\d{6}"));
        assertEquals("1", new JSONObject(page.get_config()).getString("clerk_id"));
        page.call("13700000101");
        assertEquals("tel://13700000101", nextStarted().getDataString());

        String record = "{\"id\":\"102\",\"userRank\":\"1\",\"store_name\":\"鑫鑫超市\",\"mobile\":\"13700000102\",\"bossname\":\"钱老板\","
                + "\"image\":\"\",\"province\":\"北京市\",\"city\":\"北京市\",\"district\":\"西城区\",\"address\":\"北京市西城区西四北大街8号\","
                + "\"lat\":\"39.9289\",\"lng\":\"116.3883\"}";
        // The record reaches the form through stored state, not the intent, because the form below
        // is started without the edit intent and still shows it.
        bridgeCall(web, "edit", record);
        assertEquals(AddCustomerActivity.class.getName(), nextStarted().getComponent().getClassName());
        AddCustomerActivity form = start(AddCustomerActivity.class);
        assertEquals("鑫鑫超市", text(form, R.id.addcostomer_storename));
        // The street field drops the province, city and district prefix: 北京市西城区西四北大街8号 shows as
        // 西四北大街8号.
        assertEquals("西四北大街8号", text(form, R.id.addcostomer_storeadress));
        assertTrue(((RadioButton) form.findViewById(R.id.radioButton2)).isChecked());
        type(form, R.id.addcostomer_storename, "鑫鑫大超市");
        submit(form);
        assertEquals("修改成功", latestToast());
        JSONArray stores = customersOnServer("鑫鑫");
        assertEquals(1, stores.length());
        assertEquals(102, stores.getJSONObject(0).getInt("id"));
        assertEquals("鑫鑫大超市", stores.getJSONObject(0).getString("store_name"));

        // After the edit button, the stored record is gone, so a new form opens empty.
        page.onClick_btnedit(null);
        assertFalse(prefs().contains("edit_customer_info"));
        assertEquals("", text(start(AddCustomerActivity.class), R.id.addcostomer_storename));
    }

    @Test
    public void customerListPagesByDistanceAndOpensDetailAndAddForm() throws Exception {
        // the device stands at 好邻居便利店
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("customer", 0).edit().putString("lat", "39.9087").putString("lng", "116.3975").commit();
        final CustomerManagerActivity list = start(CustomerManagerActivity.class);
        final ListView rows = (ListView) list.findViewById(R.id.customer_listview);
        // The first page holds 5 rows. Scrolling to the end loads the next page, giving 7 rows,
        // and a second scroll loads nothing more, so 7 is the whole list.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 5);
        // nearest first; a row at 0.00 km shows no distance, also when it reuses another row's view
        assertEquals("好邻居便利店", texts(rows.getAdapter().getView(0, null, rows)).get(0));
        assertEquals("东长安街1号", texts(rows.getAdapter().getView(0, null, rows)).get(1));
        View second = rows.getAdapter().getView(1, null, rows);
        assertTrue(texts(second).get(2).matches("\\d+\\.\\d\\dkm"));
        // Passing the second row's view as convertView checks that reuse resets the distance
        // column instead of keeping the old value.
        assertEquals("", ((TextView) rows.getAdapter().getView(0, second, rows).findViewById(R.id.customer_listitem_caozuo)).getText().toString());
        scrollToEnd(rows);
        waitFor(() -> rows.getAdapter().getCount() == 7);
        scrollToEnd(rows);
        settle(300);
        assertEquals(7, rows.getAdapter().getCount());

        // A search for 超市 narrows the list to a single store, id 102, whose row opens the detail
        // screen with its id and coordinates.
        type(list, R.id.customer_name_phonenum, "超市");
        list.findViewById(R.id.customer_search).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 1);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.customer_listitem).performClick();
        Intent detail = nextStarted();
        assertEquals(CustomerDetailNewActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(102, detail.getIntExtra("id", 0));
        assertEquals("39.9289", detail.getStringExtra("lat"));

        // A leftover edit record must be cleared by the add button so the new form does not open
        // as an edit.
        prefs().edit().putString("edit_customer_info", "{\"id\":\"103\"}").commit();
        list.findViewById(R.id.customer_add_customer).performClick();
        assertEquals(AddCustomerActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(prefs().contains("edit_customer_info"));
    }

    @Test
    public void customerDetailShowsTheServersFiguresAndMapAndOpensItsScreens() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), CustomerDetailNewActivity.class)
                .putExtra("id", 101).putExtra("lat", "39.9087").putExtra("lng", "116.3975").putExtra("address", "东长安街1号").putExtra("juli", "0.98");
        final CustomerDetailNewActivity detail = start(CustomerDetailNewActivity.class, intent);
        // The figures arrive from the server on the main thread, so the test waits for the store
        // name first.
        waitFor(() -> text(detail, R.id.detail_customer_storename).length() > 0);
        assertEquals("好邻居便利店", text(detail, R.id.detail_customer_storename));
        assertEquals("赵老板/13700000101", text(detail, R.id.detail_customer_bossame_phoneno));
        assertEquals("北京市，北京市，东城区，东长安街1号", text(detail, R.id.detail_customer_adress));
        // orders 301 (45.00 today: 9 of 10 colas charged) and 305 (180.00, 40 days ago); paid 40.00 and 180.00
        assertEquals("225.00", text(detail, R.id.detail_customer_sum_pay));
        assertEquals("225.00", text(detail, R.id.zongjihuokuan));
        // The charged total is 45.00 + 180.00 = 225.00; after payments of 220.00, 5.00 remains
        // unpaid.
        assertEquals("5.00", text(detail, R.id.detail_customer_sum_nopay));

        MapView mapView = (MapView) detail.findViewById(R.id.mapview);
        g map = mapView.getMap();
        // The map centres on the intent's coordinates with one marker and stays GONE until the
        // look-map button toggles it.
        assertEquals(39.9087, map.getCenter().getLatitude(), 1e-9);
        assertEquals(1, map.getMarkers().size());
        assertEquals(116.3975, map.getMarkers().get(0).getPosition().getLongitude(), 1e-9);
        assertEquals(View.GONE, mapView.getVisibility());
        detail.findViewById(R.id.detail_customer_lookmap).performClick();
        assertEquals(View.VISIBLE, mapView.getVisibility());
        assertEquals("隐藏地图", text(detail, R.id.detail_customer_lookmap));
        detail.findViewById(R.id.detail_customer_lookmap).performClick();
        assertEquals(View.GONE, mapView.getVisibility());

        // another customer's form was left behind; a new location is picked for this one
        prefs().edit().putString("edit_customer_info", "{\"id\":\"102\",\"store_name\":\"鑫鑫超市\"}").commit();
        detail.findViewById(R.id.detail_customer_visit).performClick();
        AddCustomerActivity form = start(AddCustomerActivity.class, nextStarted());
        // The form shows customer 101 from the detail screen, not the leftover record for 102.
        assertEquals("好邻居便利店", text(form, R.id.addcostomer_storename));
        assertEquals("13700000101", text(form, R.id.addcostomer_storephoneno));
        // Refreshing the location opens the web picker. Its select_address call starts the form
        // again, carrying the picked address.
        form.findViewById(R.id.addcostomer_refresh_loction).performClick();
        v2_common_web picker = start(v2_common_web.class, nextStarted());
        bridgeCall((DWebView) picker.findViewById(R.id.webview), "select_address", "{\"province\":\"北京市\",\"city\":\"北京市\","
                + "\"district\":\"东城区\",\"address\":\"北京市东城区王府井大街2号\",\"lat\":\"39.9140\",\"lng\":\"116.4110\"}");
        form = start(AddCustomerActivity.class, nextStarted());
        assertEquals("好邻居便利店", text(form, R.id.addcostomer_storename));
        submit(form);
        assertEquals("修改成功", latestToast());
        JSONArray stores = customersOnServer("好邻居");
        assertEquals(1, stores.length());
        assertEquals(101, stores.getJSONObject(0).getInt("id"));
        // The server's record now holds the street picked on the web page.
        assertTrue(stores.getJSONObject(0).toString().contains("王府井大街2号"));
        // The add-pay screen receives the customer's id as user_id, together with the store name.
        detail.findViewById(R.id.detail_customer_add_pay).performClick();
        Intent pay = nextStarted();
        assertEquals(AddPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(101, pay.getIntExtra("user_id", 0));
        assertEquals("好邻居便利店", pay.getStringExtra("store_name"));
        detail.findViewById(R.id.detail_customer_pay_record).performClick();
        assertEquals(PayRecordsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
