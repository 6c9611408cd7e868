/*
 * Lists customers a page at a time from /app/load_customer and opens a customer's detail screen on
 * tap. loadCustomers posts a signed form with the search text, page number and stored coordinates,
 * plus a device id header. The UI-thread handler records total_pages and hands the data array to
 * showCustomers, which appends to customers and either builds the adapter (page 1) or refreshes
 * it. The scroll listener asks for the next page when the list rests at its bottom. The
 * currentPage, totalPages and loading fields, shared by the listener, the loader and the handlers,
 * gate paging and roll back a page that failed. Search restarts at page 1 with a fresh list.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.adapter.CommonListAdapter;
import com.example.kyle.yixinu_jinxiao_v1.bean.CustomerItem;
import com.example.kyle.yixinu_jinxiao_v1.utils.NetworkUtils;
import com.lidroid.xutils.BitmapUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerManagerActivity extends CommonActivity implements View.OnClickListener {
    public Context context = this;
    public BaseAdapter adapter = null;
    /**
     * Accumulates rows across pages; it is replaced with a new list on search so that page 1
     * starts empty.
     */
    public ArrayList<CustomerItem> customers = new ArrayList<>();
    private ImageView backButton;
    private TextView addCustomerButton;
    private TextView searchButton;
    private EditText searchEdit;
    private ListView listView;
    /**
     * The 1-based page to request; totalPages comes from the last successful response and caps
     * paging.
     */
    private int currentPage = 1;
    private int totalPages = 1;

    /**
     * Binds the views, attaches the scroll listener and loads page 1; it resets paging to the
     * first page before loading.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.customer_back);
        addCustomerButton = (TextView) findViewById(R.id.customer_add_customer);
        searchButton = (TextView) findViewById(R.id.customer_search);
        searchEdit = (EditText) findViewById(R.id.customer_name_phonenum);
        listView = (ListView) findViewById(R.id.customer_listview);
        listView.setOnScrollListener(scrollListener);
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        addCustomerButton.setOnClickListener(this);
        currentPage = 1;
        customers = new ArrayList<>();
        loadCustomers();
    }

    /**
     * Gate for paging. It is cleared when a next-page request is triggered and set again when its
     * answer or failure arrives (a failed page is asked for again), so reaching the end asks for
     * one page at a time.
     */
    protected boolean loading = true;
    /**
     * Set by onScroll when the last item is visible and read when scrolling stops.
     */
    protected boolean scrolledToBottom;
    protected AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // True when the last row is visible: first 10, visible 5 and total 15 gives 15 == 15.
            // An empty list (0 + 0 == 0) also counts as the bottom.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                scrolledToBottom = true;
            } else {
                scrolledToBottom = false;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // Acts only once scrolling settles. For example, at the bottom of page 1 of 3,
                // loading clears, the page becomes 2 and the load starts.
                if (scrolledToBottom && loading && currentPage < totalPages) {
                    loading = false;
                    currentPage++;
                    loadCustomers();
                }
            }
        }
    };

    /**
     * Requests currentPage and appends its rows. On any failure while a paging request is pending,
     * the page number steps back so that the next scroll to the bottom asks for it again.
     */
    public void loadCustomers() {
        if (!NetworkUtils.isNetworkAvailable(CustomerManagerActivity.this)) {
            showToast("当前无网络连接");
            // With no network, no request is made, and a page incremented by the scroll listener
            // is undone (for example, 2 goes back to 1).
            if (!loading) { currentPage--; loading = true; }
            return;
        }
        // A page past total_pages is not requested.
        if (currentPage > totalPages) {
            // Returns before the progress dialog is shown, so nothing needs dismissing.
            return;
        }

        showProgressDialog();

        new Thread() {
            public void run() {
                String searchString = searchEdit.getText().toString();
                String clerk_id1 = Integer.toString(preferences.getInt("clerk_id", 0));
                String rand1 = getTime();
                String mchid1 = preferences.getString("mchid", "0");
                // The coordinates come from the separate "customer" preferences file and default
                // to "0" when none are stored.
                SharedPreferences sp = getSharedPreferences("customer", MODE_PRIVATE);
                String lat1 = sp.getString("lat", "0");
                String lng1 = sp.getString("lng", "0");

                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // The device id is sent as the imei header rather than in the signed form.
                String imei = tm.getDeviceId();
                String phoneModel = Build.MODEL;

                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("clerk_id", clerk_id1);
                hashMap.put("search", searchString);
                hashMap.put("mchid", mchid1);
                hashMap.put("rand", rand1);
                hashMap.put("p", Integer.toString(currentPage));
                hashMap.put("search", searchString);
                hashMap.put("lat", lat1);
                hashMap.put("lng", lng1);
                // makeSign is computed over the same values the form carries, and its result is
                // appended to the form as sign.
                String sign = makeSign(hashMap);

                // Allows 60 seconds each for connecting, writing and reading.
                OkHttpClient httpClient = new OkHttpClient().newBuilder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS).build();
                FormBody formBody = new FormBody.Builder()
                        .add("clerk_id", clerk_id1)
                        .add("search", searchString)
                        .add("mchid", mchid1)
                        .add("rand", rand1)
                        .add("p", Integer.toString(currentPage))
                        .add("search", searchString)
                        .add("lat", lat1)
                        .add("lng", lng1)
                        .add("sign", sign)
                        .build();

                Request request = new Request.Builder()
                        .addHeader("imei", imei)
                        .url(apiurl + "/app/load_customer")
                        .post(formBody)
                        .build();

                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dissmissProgressDialog();
                                // A failed next page is undone, so currentPage again names the
                                // last page that loaded.
                                if (!loading) { currentPage--; loading = true; }
                                Toast.makeText(context, "网络错误！", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                        final String body = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dissmissProgressDialog();
                                try {
                                    System.out.println("aaaaa:" + body);
                                    JSONObject json = new JSONObject(body);
                                    int errcode = json.getInt("errcode");
                                    String errmsg = json.getString("errmsg");
                                    if (errcode == 0) {
                                        // total_pages is refreshed on every success, so a search
                                        // with fewer results lowers the paging limit.
                                        totalPages = json.getInt("total_pages");
                                        JSONArray array = json.getJSONArray("data");
                                        showCustomers(array);
                                        // Setting loading here makes the rollback below skip,
                                        // which keeps the new page number.
                                        loading = true;
                                    } else {
                                        Toast.makeText(context, errmsg, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    // A body that is not JSON or lacks errcode or errmsg lands
                                    // here, as does a success answer missing total_pages or data.
                                    Toast.makeText(context, "网络错误！", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                                // An error answer leaves the page to be asked for again.
                                if (!loading) { currentPage--; loading = true; }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Appends each array entry as a CustomerItem. For page 1 it creates and attaches a new adapter
     * over customers; for later pages it only notifies the adapter built for page 1.
     */
    public void showCustomers(JSONArray array) {
        ListView listView = (ListView) findViewById(R.id.customer_listview);
        try {
            // A bad entry ends the loop through the catch below; entries before it stay in
            // customers, and the entries after it are dropped.
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);

                int id = json.getInt("id");
                String store_name = json.getString("store_name");
                String boss_name = json.getString("store_boss_name");
                String mobile = json.getString("mobile");

                String lat = json.getString("lat");
                if (TextUtils.isEmpty(lat)) {
                    // An empty lat or long becomes "00" instead of an empty string, and the detail
                    // screen parses that as 0.0.
                    lat = "00";
                }

                String lng = json.getString("long");
                if (TextUtils.isEmpty(lng)) {
                    lng = "00";
                }

                String address = json.getString("address");
                String juli = json.getString("juli");
                String avatar = json.getString("img");
                customers.add(new CustomerItem(
                        id,
                        store_name,
                        boss_name,
                        mobile,
                        lat,
                        lng,
                        address, juli, avatar));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A search resets currentPage to 1, so its results get a new adapter bound to the new
        // customers list.
        if (currentPage > 1) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new CommonListAdapter<CustomerItem>(customers, R.layout.listview_customer) {
                @Override
                public void convert(ViewHolder holder, final CustomerItem item) {
                    holder.setText(R.id.customer_listitem_storename, item.getStoreName());
                    holder.setText(R.id.customer_listitem_distance, item.getAddress());
                    // A BitmapUtils is created for each bound row and passed to setImage along
                    // with the avatar string.
                    BitmapUtils bitmapUtils = new BitmapUtils(context);
                    holder.setImage(bitmapUtils, R.id.imageView3, item.getAvatar());
                    String s = item.getDistance();
                    // Distance is shown only when it parses to a positive number: "2.5" displays
                    // as "2.5km", while "0" leaves it empty (a recycled row is cleared first).
                    holder.setText(R.id.customer_listitem_caozuo, "");
                    if (!TextUtils.isEmpty(s)) {
                        Double a = Double.valueOf(s);
                        if (a != null && a > 0) {
                            holder.setText(R.id.customer_listitem_caozuo, s + "km");
                        }
                    }
                    holder.setClickListener(R.id.customer_listitem, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The coordinates go as strings because the detail screen reads them
                            // with getStringExtra and parses them itself.
                            startActivity(new Intent(CustomerManagerActivity.this, CustomerDetailNewActivity.class).
                                    putExtra("id", item.getId()).
                                    putExtra("lat", item.getLat())
                                    .putExtra("lng", item.getLng())
                                    .putExtra("address", item.getAddress()).
                                            putExtra("juli", item.getDistance())
                            );
                        }
                    });
                }
            };
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.customer_back:
                finish();
                break;
            case R.id.customer_add_customer:
                // Removes edit_customer_info from preferences and opens the add screen with no
                // extras, whereas the detail screen's edit button passes the customer's fields.
                preferences.edit().remove("edit_customer_info").commit();
                startActivity(new Intent(this, AddCustomerActivity.class));
                break;
            case R.id.customer_search:
                // Resetting totalPages to 1 lets page 1 pass the bound check in loadCustomers
                // until the response sets the real count.
                currentPage = 1;
                totalPages = 1;
                customers = new ArrayList<>();
                loadCustomers();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_manager);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
