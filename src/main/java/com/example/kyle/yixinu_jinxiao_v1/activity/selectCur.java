/*
 * Lets the user pick a customer store from a paged, searchable list that the server returns, then
 * passes the choice on to another screen. onCreate reads the from extra and starts the first
 * loadStores. After that, the search button and the scroll listener call loadStores again, and all
 * three share pageIndex, totalPages, canLoadMore and the stores list. loadStores posts a signed
 * form, and its callbacks return to the UI thread, where showStores appends rows and either builds
 * the adapter (page 1) or refreshes it. Tapping a row saves the choice in preferences, starts the
 * screen picked by from and closes this one.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class selectCur extends CommonActivity{

    private Context context;
    public BaseAdapter adapter = null;
    /**
     * Backing list shared with the adapter. Later pages are appended to this same object, which is
     * why notifyDataSetChanged can show them. The search button replaces the list, which is why
     * page 1 builds a new adapter around the new object.
     */
    public ArrayList<GoodsItem> stores = new ArrayList<GoodsItem>();
    /**
     * 1-based page number posted as p. It is raised before a scroll-triggered load and lowered
     * again if that load gets an error answer or fails.
     */
    private int pageIndex = 1;
    /**
     * Page count from the last successful answer. loadStores sends nothing once pageIndex is above
     * it.
     */
    private int totalPages = 1;
    /**
     * Gate for scroll-triggered loads. It is false while such a load is in flight.
     */
    protected boolean canLoadMore = true;
    /**
     * Overwritten in onCreate with the intent's from extra. It picks which screen a tapped row
     * opens.
     */
    String from = "";

    public void initViews()
    {
        Button button = (Button) findViewById(R.id.btn_search);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Search restarts at page 1 and resets totalPages to 1, so the request always
                // passes the page check in loadStores. The fresh list makes showStores build a new
                // adapter.
                pageIndex = 1;
                totalPages = 1;
                stores = new ArrayList<GoodsItem>();
                loadStores();
            }
        });
        ListView curlist = (ListView) findViewById(R.id.curlist);
        curlist.setOnScrollListener(scrollListener);
    }

    public void showStores(JSONArray data){
        ListView shopslist = (ListView) findViewById(R.id.curlist);
        try {
            // Each entry must carry id, store_name, juli, store_boss_name, mobile and the four
            // address parts. getInt and getString throw on a missing key, which ends the loop at
            // that entry.
            for(int i=0;i < data.length();i++){
                JSONObject store = data.getJSONObject(i);
                int store_id = store.getInt("id");
                String store_name = store.getString("store_name");
                String juli = store.getString("juli");
                String store_boss_name = store.getString("store_boss_name");
                // Phone and owner are merged for display, e.g. mobile 555 and owner X give 555(X).
                // The address is province, city, county and street joined with no separators.
                String mobile = store.getString("mobile") + "(" + store_boss_name + ")";
                String store_address = store.getString("provice_name") + store.getString("city_name") + store.getString("county_name") + store.getString("address");
                stores.add(new GoodsItem(store_id,store_name,store_address,mobile,juli));
            }
        } catch (Exception e) {
            // keep the stores parsed before the malformed entry
        }
        // Page 1 creates the adapter and attaches it to the list. Later pages only append to
        // stores, so the adapter already wrapping that list is just told to redraw.
        if (pageIndex > 1) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new CommonListAdapter<GoodsItem>(stores, R.layout.item_list1) {
                @Override
                public void convert(ViewHolder holder, GoodsItem g) {
                    final GoodsItem item = g;
                    // The distance label wraps the item's getSn value, e.g. 1.2 shows as
                    // name(距离:1.2km).
                    holder.setText(R.id.name, g.getName() + "(距离:" + g.getSn() + "km)");
                    holder.setText(R.id.name2, g.getPrice());
                    holder.setText(R.id.name3, g.getNum());
                    holder.setClickListener(R.id.itemclick1, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent toClick = new Intent();
                            // The choice is committed to preferences as store_name and user_id
                            // (the store id) before leaving. selectGoods reads these same keys
                            // when it adds goods to an order.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("store_name", item.getName());
                            editor.putString("user_id", item.getId() + "");
                            editor.commit();
                            // The same values, plus juli, also go to the next screen as extras.
                            toClick.putExtra("user_id", item.getId() + "");
                            toClick.putExtra("store_name",item.getName());
                            toClick.putExtra("juli",item.getSn());
                            // from comes from getStringExtra and may be null, so it is checked
                            // before equals. A null or unknown value falls through to
                            // v2_chuhuo (出货开单).
                            if(!TextUtils.isEmpty(from) && from.equals("addpay")){
                                toClick.setClass(context, AddPayActivity.class);
                            }else if(!TextUtils.isEmpty(from) && from.equals("costomer_visit")){
                                toClick.setClass(context, CustomerVisitActivity.class);
                            } else {
                                toClick.setClass(context, v2_chuhuo.class);
                            }
                            startActivity(toClick);
                            // finish removes this chooser, so going back from the next screen does
                            // not return here.
                            finish();
                        }
                    });
                }
            };
            shopslist.setAdapter(adapter);
        }
    }

    protected boolean scrolledToBottom;
    protected AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // True when the last row is visible, e.g. first 10 plus 5 visible equals 15 total. An
            // empty list (0+0=0) also counts as the bottom.
            if (firstVisibleItem + visibleItemCount == totalItemCount)
                scrolledToBottom = true;
            else
                scrolledToBottom = false;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A load starts only when scrolling comes to rest at the bottom while no other scroll
            // load is pending.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && scrolledToBottom && canLoadMore) {
                // Cleared before the request and set again when its answer or failure arrives (a
                // failed page is asked for again), so at most one page load is in flight.
                canLoadMore = false;
                // The page is advanced before loadStores runs. If the new page is past totalPages,
                // no request is made and no callback restores canLoadMore. Scroll loads then stay
                // blocked until a search request completes.
                pageIndex++;
                loadStores();
            }
        }};

    public void loadStores(){
        if(pageIndex <= totalPages){
            showProgressDialog();
            // The request is assembled on a new thread that reads the search box and preferences.
            // enqueue then runs the call on OkHttp's own thread. Both callbacks switch back with
            // runOnUiThread before they touch views or paging fields.
            new Thread() {
                @Override
                public void run() {
                    EditText keyword = (EditText) findViewById(R.id.search_val);
                    String search = keyword.getText().toString();
                    // clerk_id falls back to 0 when none is stored. mchid and token fall back to
                    // the string 0.
                    String store = preferences.getInt("clerk_id", 0) + "";
                    String clerk_id = store;
                    String rand = getTime();
                    String mchid = preferences.getString("mchid", "0");
                    String token = preferences.getString("token", "0");
                    // Coordinates come from the separate customer preferences file and default to
                    // 0 when none are saved.
                    String lat = getSharedPreferences("customer", Context.MODE_PRIVATE).getString("lat", "0");
                    String lng = getSharedPreferences("customer", Context.MODE_PRIVATE).getString("lng", "0");
                    // sign is computed from this map alone. The map holds the same eight fields
                    // the form posts, so both must change together.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("clerk_id", clerk_id);
                    params.put("search", search);
                    params.put("p", pageIndex + "");
                    params.put("mchid", mchid);
                    params.put("rand", rand);
                    params.put("lat", lat);
                    params.put("lng", lng);
                    params.put("token", token);
                    String sign = makeSign(params);
                    final String url = apiurl + "/app/load_customer";
                    OkHttpClient httpClient = new OkHttpClient();
                    FormBody requestBody = new FormBody.Builder()
                            .add("clerk_id", clerk_id)
                            .add("search", search)
                            .add("p", pageIndex + "")
                            .add("mchid", mchid)
                            .add("rand", rand)
                            .add("lat", lat)
                            .add("lng", lng)
                            .add("token", token)
                            .add("sign", sign)
                            .build();
                    Request request = new Request.Builder()
                            .url(url)
                            .post(requestBody)
                            .build();
                    //new call
                    Call call = httpClient.newCall(request);
                    call.enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call,Response response) throws IOException, EOFException, InterruptedIOException, ProtocolException {
                            // The body is read here on OkHttp's callback thread. Only the handling
                            // of the text moves to the UI thread.
                            final String json = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dissmissProgressDialog();
                                    try {
                                        JSONObject res = new JSONObject(json);
                                        // errcode 0 means success, and any other code toasts
                                        // errmsg. Missing keys or non-JSON text reach the catch,
                                        // which shows the network-error toast.
                                        int errcode = res.getInt("errcode");
                                        String errmsg = res.getString("errmsg");
                                        if (errcode == 0) {
                                            // Each successful answer replaces the page limit that
                                            // loadStores checks.
                                            totalPages = res.getInt("total_pages");
                                            JSONArray data = res.getJSONArray("data");
                                            showStores(data);
                                            // Setting this before the rollback check below keeps a
                                            // successful page from being undone.
                                            canLoadMore = true;
                                        } else {
                                            Toast.makeText(context, errmsg, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(context, "网络错误！", Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                    // An error answer leaves the page to be asked for again.
                                    if (!canLoadMore) { pageIndex--; canLoadMore = true; }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Call call,IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dissmissProgressDialog();
                                    // A failed scroll load steps pageIndex back, e.g. from 3 to 2,
                                    // so the next scroll asks for page 3 again. Page-1 loads leave
                                    // pageIndex alone because canLoadMore was still true.
                                    if (!canLoadMore) { pageIndex--; canLoadMore = true; }
                                    Toast.makeText(context, "网络错误！", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initViews looks up its views, and from is read before
        // any row can be tapped.
        setContentView(R.layout.activity_select_cur);
        context = this;
        Intent intent = getIntent();
        this.from = intent.getStringExtra("from");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initViews();
        // The first load asks for page 1 with whatever the search box holds.
        loadStores();
    }

}
