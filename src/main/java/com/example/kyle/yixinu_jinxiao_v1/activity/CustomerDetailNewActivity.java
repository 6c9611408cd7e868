/*
 * Shows one customer's details. The screen reads the id, coordinates, address and distance from
 * the launching intent and passes the coordinates and address to the map. It then posts a signed
 * request to /app/customer_information and fills the store, contact, sums and address views from
 * the response's info object. The contact name, mobile and avatar from that response are kept in
 * fields so the edit button can pass them to AddCustomerActivity. The add-payment button passes
 * the id and the displayed store name to AddPayActivity. The map view is shown or hidden by a
 * toggle, and each lifecycle callback of the activity makes a call on it.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.tencent.mapsdk.raster.model.b_2;
import com.tencent.mapsdk.raster.model.c_2;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.g;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class CustomerDetailNewActivity extends CommonActivity implements View.OnClickListener {
    /**
     * Obtained from mapView.getMap() in onCreate and used only there.
     */
    g map;
    private TextView modifyButton;
    private TextView lookMapButton;
    private TextView addPayButton;
    private TextView payRecordButton;
    private TextView storeNameText;
    private TextView bossPhoneText;
    private TextView addressText;
    private TextView sumPaidText;
    private TextView totalGoodsText;
    private TextView sumUnpaidText;
    private ImageView backButton;

    private MapView mapView;
    /**
     * Starts false, so the first tap on lookMapButton shows the map and relabels the button to
     * hide it.
     */
    private boolean mapVisible = false;
    /**
     * 0 is the intent default and means no id was passed; loadCustomerInfo then sends no request
     * and only logs.
     */
    private int customerId = 0;
    /**
     * Parsed from the lat and lng string extras; the list screen sends "00" for an empty
     * coordinate, which parses to 0.0.
     */
    double latitude = 0;
    double longitude = 0;

    private String address = "";
    private String distance = "";

    /**
     * Filled from the info response and forwarded by the edit button; they stay empty strings
     * until that response arrives, so a tap before then sends empty values.
     */
    private String bossName = "";
    private String mobile = "";
    private String avatar = "";

    /**
     * Binds the views and routes the five buttons to onClick; it replaces the modify button's
     * label, and it must run before loadCustomerInfo, whose callback writes into these TextViews.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.detail_customer_back);
        modifyButton = (TextView) findViewById(R.id.detail_customer_visit);
        modifyButton.setText("修改商户");
        lookMapButton = (TextView) findViewById(R.id.detail_customer_lookmap);

        addPayButton = (TextView) findViewById(R.id.detail_customer_add_pay);
        payRecordButton = (TextView) findViewById(R.id.detail_customer_pay_record);

        storeNameText = (TextView) findViewById(R.id.detail_customer_storename);
        bossPhoneText = (TextView) findViewById(R.id.detail_customer_bossame_phoneno);
        addressText = (TextView) findViewById(R.id.detail_customer_adress);
        sumPaidText = (TextView) findViewById(R.id.detail_customer_sum_pay);
        totalGoodsText = (TextView) findViewById(R.id.zongjihuokuan);
        sumUnpaidText = (TextView) findViewById(R.id.detail_customer_sum_nopay);

        backButton.setOnClickListener(this);
        modifyButton.setOnClickListener(this);
        lookMapButton.setOnClickListener(this);
        addPayButton.setOnClickListener(this);
        payRecordButton.setOnClickListener(this);

    }


    /**
     * Fetches the customer's info in the background and applies it on the UI thread; the progress
     * dialog shown here is dismissed on both the failure path and the response path.
     */
    public void loadCustomerInfo() {
        if (customerId != 0) {
            showProgressDialog();

            new Thread() {
                public void run() {
                    String clerk_id = Integer.toString(preferences.getInt("clerk_id", 0));
                    String rand = getTime();
                    String mchid = preferences.getString("mchid", "0");
                    // The map holds the same four fields as the form body; makeSign's result over
                    // them is sent as the fifth field, sign.
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("clerk_id", clerk_id);
                    hashMap.put("mchid", mchid);
                    hashMap.put("rand", rand);
                    hashMap.put("id", "" + customerId);
                    String sign = makeSign(hashMap);
                    OkHttpClient httpClient = new OkHttpClient();
                    FormBody formBody = new FormBody.Builder()
                            .add("clerk_id", clerk_id)
                            .add("mchid", mchid)
                            .add("rand", rand)
                            .add("id", "" + customerId)
                            .add("sign", sign)
                            .build();

                    Request request = new Request.Builder()
                            .url(apiurl + "/app/customer_information")
                            .post(formBody)
                            .build();

                    // enqueue returns at once and runs the callback on an OkHttp thread, so each
                    // branch switches to the UI thread before touching views or the dialog.
                    httpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dissmissProgressDialog();
                                    showToast("查询失败");
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body is read here, off the UI thread, because it can be consumed
                            // only once and reading it may block.
                            final String body = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dissmissProgressDialog();
                                    try {
                                        JSONObject jsonObject = new JSONObject(body);
                                        System.out.println(jsonObject);
                                        int errcode = jsonObject.getInt("errcode");
                                        String errmsg = jsonObject.getString("errmsg");
                                        // Only errcode 0 carries data; any other code shows the
                                        // server's errmsg as a toast.
                                        if (errcode == 0) {
                                            System.out.println("查询成功");
                                            jsonObject = jsonObject.getJSONObject("data");
                                            System.out.println(jsonObject);
                                            JSONObject infoJson = jsonObject.getJSONObject("info");
                                            System.out.println(infoJson);
                                            // A missing key stops at that setText and leaves the
                                            // later views unchanged. For example, if nianxiaofei
                                            // is absent, the store name, contact line and the
                                            // three kept fields are set, but the sums and address
                                            // are not.
                                            try {
                                                storeNameText.setText(infoJson.getString("store_name"));
                                                bossPhoneText.setText(infoJson.getString("store_boss_name") + "/" + infoJson.getString("mobile"));
                                                bossName = infoJson.getString("store_boss_name");
                                                mobile = infoJson.getString("mobile");
                                                avatar = infoJson.getString("img");
                                                sumPaidText.setText(infoJson.getString("nianxiaofei"));
                                                totalGoodsText.setText(infoJson.getString("zongxiaofei"));
                                                sumUnpaidText.setText(infoJson.getString("qiankuan"));
                                                // Joins province, city, county and street with
                                                // full-width commas, so A, B, C and D display as
                                                // A，B，C，D.
                                                addressText.setText(infoJson.getString("provice_name") +
                                                        "，" + infoJson.getString("city_name") +
                                                        "，" + infoJson.getString("county_name") +
                                                        "，" + infoJson.getString("address"));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        } else {
                                            showToast(errmsg == null ? "查询失败" : errmsg);
                                            System.out.println("查询失败");
                                        }
                                    } catch (Exception e) {
                                        // Reached when the body is not JSON or lacks errcode,
                                        // errmsg, data or info.
                                        showToast("查询失败");
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                }
            }.start();
        } else {
            System.out.println("商户id没传过来");
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.detail_customer_back:
                finish();
                break;
            case R.id.detail_customer_visit:
                // Passes the values loaded from the server, with mobile under the key phome, plus
                // the distance from the intent. The store name is whatever storeNameText shows at
                // tap time.
                startActivity(new Intent(CustomerDetailNewActivity.this, AddCustomerActivity.class).
                        putExtra("juli", distance).
                        putExtra("user_id", customerId).
                        putExtra("store_name", storeNameText.getText().toString()).
                        putExtra("phome", mobile).
                        putExtra("boss_name", bossName).
                        putExtra("avatar", avatar));
                break;
            case R.id.detail_customer_lookmap:
                // Switches between VISIBLE and GONE and keeps the button label in step with
                // mapVisible.
                if (!mapVisible) {
                    mapVisible = true;
                    lookMapButton.setText("隐藏地图");
                    mapView.setVisibility(View.VISIBLE);
                } else {
                    mapVisible = false;
                    lookMapButton.setText("显示地图");
                    mapView.setVisibility(View.GONE);
                }

                break;
            case R.id.detail_customer_add_pay:
                // Sends the id and the displayed store name, so a tap before the response arrives
                // sends the layout's placeholder text.
                startActivity(new Intent(CustomerDetailNewActivity.this, AddPayActivity.class).
                        putExtra("user_id", customerId).
                        putExtra("store_name", storeNameText.getText().toString()));
                break;
            case R.id.detail_customer_pay_record:
                // Opens PayRecordsActivity with no extras, so it receives no customer id from this
                // screen.
                startActivity(new Intent(CustomerDetailNewActivity.this, PayRecordsActivity.class));
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_costomer_detail_a);
        // The extras must be read before the map setup below uses the coordinates and address.
        customerId = getIntent().getIntExtra("id", 0);
        latitude = Double.valueOf(getIntent().getStringExtra("lat"));
        longitude = Double.valueOf(getIntent().getStringExtra("lng"));
        address = getIntent().getStringExtra("address");
        distance = getIntent().getStringExtra("juli");
        mapView = (MapView) findViewById(R.id.mapview);
        // savedInstanceState is handed to the map view before getMap, and later lifecycle
        // callbacks each make a matching call on mapView.
        mapView.a(savedInstanceState);
        map = mapView.getMap();

        map.a(new c_2(latitude, longitude));
        map.a(13);
        c_2 latLng = new c_2(latitude, longitude);
        // Marker at the customer's position, titled with the address
        map.a(new com.tencent.mapsdk.raster.model.f().a(latLng).a(address).a(0.5f, 0.5f).a(b_2.a()).a(true)).a();

        // initViews comes before loadCustomerInfo because the response handler writes into the
        // views it binds.
        initViews();
        loadCustomerInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map view is called after super here, whereas onPause, onResume and onStop call it
        // before super.
        mapView.d();
        System.out.println("关闭定位监听器");
    }

    @Override
    protected void onPause() {
        mapView.b();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mapView.a();
        super.onResume();
    }

    @Override
    protected void onStop() {
        mapView.c();
        super.onStop();
    }
}
