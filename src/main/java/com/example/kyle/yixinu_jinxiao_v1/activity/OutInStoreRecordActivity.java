/*
 * Shows a paged list of records, each with a date, a type, goods name with count, warehouse with
 * reason, and comments. loadPage posts a signed request carrying device details and the page
 * number; each success answer updates totalPages and is passed to showRecords, which appends rows
 * to records and either builds the adapter for page 1 or refreshes it afterwards. The scroll
 * listener asks for the next page when the list comes to rest on its last row. page, totalPages,
 * canLoadMore and atBottom are shared by the listener, loadPage and its callbacks, which change
 * them on the UI thread, while the request thread reads page.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.adapter.CommonListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OutInStoreRecordActivity extends CommonActivity{
    /**
     * One list row, already combined into the strings that the row views show.
     */
    public class GoodsItem{
        private  String date;
        private  String type;
        private  String goodsNameCount;
        private  String location;
        private  String operator;
        private  int id;

        public GoodsItem(int id,String date,String type,String goodsNameCount,String location,String operator) {
            this.date = date;
            this.type = type;
            this.goodsNameCount = goodsNameCount;
            this.location = location;
            this.operator = operator;
            this.id = id;
        }
        public String getDate(){
            return  date;
        }
        public String getType() {
            return  type;
        }
        public String getGoodsNameCount() {
            return  goodsNameCount;
        }
        public String getLocation() {
            return  location;
        }
        public String getOperator() {
            return  operator;
        }
    }


    public BaseAdapter adapter = null;
    public ArrayList<GoodsItem> records = new ArrayList<GoodsItem>();
    /**
     * 1-based number of the page last asked for; it is raised before a scroll-triggered request
     * and lowered again when that request does not succeed.
     */
    private int page = 1;
    /**
     * Stays 1 until the first success answer sets it from "total_pages", so before then only page
     * 1 can be requested.
     */
    private int totalPages = 1;
    /**
     * Each entry joins goods name and count as "name/nums" and warehouse and reason as
     * "warehouse/reason", e.g. "Tea" and "3" become "Tea/3"; a bad entry ends the loop silently,
     * keeping the rows added before it.
     */
    public void showRecords(JSONArray data){
        ListView view = (ListView)findViewById(R.id.recordlist);
        try {
            for (int i = 0; i < data.length(); i++) {

                JSONObject obj = data.getJSONObject(i);

                int id = Integer.parseInt(obj.getString("goods_id"));
                GoodsItem aItem = new GoodsItem(id, obj.getString("date"), obj.getString("type"), obj.getString("goods_name")+"/"+obj.getString("nums"),obj.getString("warehouse_name")+"/"+obj.getString("reason"),obj.getString("comments"));
                records.add(aItem);
            }
        }
        catch(Exception e){

        }
        // Pages above 1 reuse the adapter built for page 1, and notifyDataSetChanged redraws it
        // with the rows just appended to records.
        if(page>1){
            adapter.notifyDataSetChanged();
        }
        else {
            adapter = new CommonListAdapter<GoodsItem>(records, R.layout.item_list6) {
                @Override
                public void convert(final CommonListAdapter.ViewHolder viewHolder, GoodsItem goods) {
                    viewHolder.setText(R.id.textView19, goods.getDate());
                    viewHolder.setText(R.id.textView20, goods.getType());
                    viewHolder.setText(R.id.textView21, goods.getGoodsNameCount());
                    viewHolder.setText(R.id.textView23, goods.getLocation());
                    viewHolder.setText(R.id.textView25, goods.getOperator());
                }
            };
            view.setAdapter(adapter);
        }
    }
    /**
     * Cleared when the next page is requested, and set again when its answer or failure arrives
     * (a failed page is asked for again). This keeps scroll-triggered loads to one at a time.
     */
    protected boolean canLoadMore = true;
    /**
     * True while the last row is on screen; onScroll recomputes it on every scroll callback.
     */
    protected boolean atBottom;
    protected AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // For example 10 + 5 == 15 means the last of 15 rows is visible; an empty list (0 + 0
            // == 0) also counts as the bottom.
            if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                atBottom = true;
            } else {
                atBottom = false;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState
        ) {
            // Only a list that has come to rest at its bottom with no page in flight starts a
            // load, so a fling past the end fires once, when it stops.
            if (scrollState == SCROLL_STATE_IDLE && atBottom && canLoadMore
                    ) {
                canLoadMore = false;
                page += 1;
                loadPage();
            }
        }
    };
    public void bindScrollListener(){
        ListView listView = (ListView) findViewById(R.id.recordlist);
        listView.setOnScrollListener(scrollListener);
    }
    public void loadPage(){
        // Once page has passed totalPages nothing is sent and canLoadMore stays cleared, so later
        // scrolls to the bottom request nothing more.
        if (page <= totalPages) {
            showProgressDialog();
            new Thread() {
                public void run() {
                    // getDeviceId needs the READ_PHONE_STATE permission; the IMEI and Build.MODEL
                    // are both signed and sent.
                    TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    String imei = TelephonyMgr.getDeviceId();
                    String device_name = Build.MODEL;
                    String clerk_id = Integer.toString(preferences.getInt("clerk_id",0));
                    String rand = getTime();
                    String mchid = preferences.getString("mchid","0");
                    HashMap map = new HashMap();
                    map.put("device_name", device_name);
                    map.put("imei", imei);
                    map.put("clerk_id", clerk_id);
                    // page is read here on the request thread; the map gets page+"" and the form
                    // Integer.toString(page), which give the same text.
                    map.put("p", page+"");
                    map.put("mchid", mchid);
                    map.put("rand", rand);
                    String sign = makeSign(map);
                    OkHttpClient client = new OkHttpClient();
                    FormBody formBody = new FormBody.Builder()
                            .add("device_name", device_name)
                            .add("imei", imei)
                            .add("clerk_id", clerk_id)
                            .add("p", Integer.toString(page))
                            .add("mchid", mchid)
                            .add("rand", rand)
                            .add("sign", sign)
                            .build();
                    client.newCall(new Request.Builder()
                            .url(apiurl + "/app/outinstore")
                            .post(formBody)
                            .build()).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dissmissProgressDialog();
                                    // The first load from onCreate runs with canLoadMore still
                                    // set, so its failure leaves page at 1; only a
                                    // scroll-triggered page is rolled back.
                                    if (!canLoadMore) { page -= 1; canLoadMore = true; }
                                    Toast.makeText(context, "网络错误！", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            // Read on the worker thread because reading the body is blocking I/O;
                            // the UI Runnable only parses the string.
                            final String str = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dissmissProgressDialog();
                                    try {
                                        JSONObject jsonObject = new JSONObject(str);
                                        int errorCode = jsonObject.getInt("errcode");
                                        String errmsg = jsonObject.getString("errmsg");
                                        if (errorCode == 0) {
                                            totalPages = jsonObject.getInt("total_pages");
                                            JSONArray data = jsonObject.getJSONArray("data");
                                            showRecords(data);
                                            // Setting the flag only here lets the check after the
                                            // catch tell a success from an error answer or a parse
                                            // failure.
                                            canLoadMore = true;
                                        } else {
                                            Toast.makeText(context, errmsg, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // An error answer leaves the page to be asked for again.
                                    if (!canLoadMore) { page -= 1; canLoadMore = true; }
                                }
                            });
                        }
                    });
                }
            }.start();
        }
    }
    /**
     * Set in onCreate before loadPage; the callbacks use it for their toasts.
     */
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ont_in_store_record);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("出入库记录");
        setSupportActionBar(toolbar);
        context = this;
        // The scroll listener is bound before the first load, and page 1 is requested directly
        // rather than by scrolling.
        bindScrollListener();
        loadPage();
    }

}
