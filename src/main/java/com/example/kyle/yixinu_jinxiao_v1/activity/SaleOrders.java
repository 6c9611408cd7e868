/*
 * Lists sale orders fetched page by page from the server, with a search box, scroll-to-load
 * paging, an order-detail link and an order-cancel action. loadOrders posts a signed form request
 * on a worker thread and hands the JSON rows to showOrders on the UI thread. showOrders appends
 * them to orders, building the adapter on page 1 and only notifying it on later pages. The fields
 * page, totalPages, canLoad and atBottom are shared by the scroll listener and the load callbacks,
 * and they decide which page is asked for next. A successful cancel restarts the list from page 1.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaleOrders extends CommonActivity {

    /**
     * Set in onCreate before any load, because the toasts, dialogs and intents in the inner
     * callbacks need the activity rather than the inner `this`.
     */
    private Context context;

    /**
     * Null until the first page is shown; showOrders creates it for page 1 and only calls
     * notifyDataSetChanged for later pages.
     */
    public BaseAdapter adapter = null;
    /**
     * Holds the rows of every loaded page in order; it is replaced by a new list before each
     * restart from page 1, so the page-1 adapter wraps a fresh list.
     */
    public ArrayList<GoodsItem> orders=new ArrayList<>();
    /**
     * The page last requested, sent as "p" starting from 1; totalPages comes from the last
     * successful answer and starts at 1 so that the first load is allowed.
     */
    private int page=1;
    private int totalPages=1;

    /**
     * atBottom is written by onScroll and read by onScrollStateChanged; canLoad blocks a second
     * scroll-triggered request while one is pending.
     */
    protected boolean atBottom;
    protected boolean canLoad=true;

    /**
     * Called once from onCreate, before the first load, to wire the search button and the paging
     * scroll listener.
     */
    public void initListeners(){
        Button btn_back=(Button)findViewById(R.id.btn_search);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A search always restarts at page 1 with an empty list; the search text itself is
                // read when loadOrders builds the request.
                page=1;
                orders=new ArrayList<>();
                loadOrders();
            }
        });
        ListView lv=(ListView)findViewById(R.id.orderlist1);
        lv.setOnScrollListener(scrollListener);

    }
    protected AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // 设置是否是在ListView的底部
            if (firstVisibleItem+visibleItemCount==totalItemCount){
                // For example, with firstVisibleItem 10, visibleItemCount 5 and totalItemCount 15,
                // the last row is on screen, so the list counts as at the bottom.
                atBottom =true;
            }else{
                atBottom =false;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView listView, int state) {
            // 处于空闲状态、在最底部且当前允许加载时，加载下一页数据
            if (state== SCROLL_STATE_IDLE&& atBottom &&canLoad) {
                // canLoad is cleared before the request so more idle events at the bottom do not
                // ask for the same page again. loadOrders sets it back when the answer or failure
                // arrives, and a failed page is asked for again. Past totalPages, loadOrders does
                // nothing, so canLoad stays false until a later load succeeds.
                canLoad=false;
                page = page+1;
                loadOrders();
            }
        }
    };
    /**
     * Sends a signed cancel request for one order id. The values go into the params map, which is
     * used only for makeSign, and the same values go into the form body together with the sign, so
     * the two lists must stay in step.
     */
    public void cancelOrder(int id){
        new Thread(){
            @Override
            public void run() {
                TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                String imei = tm.getDeviceId();
                String device_name= Build.MODEL;
                String clerk_id= Integer.toString(preferences.getInt("clerk_id",0));
                String rand= getTime();
                String mchid= preferences.getString("mchid","0");
                HashMap<String,String> params=new HashMap<String, String>();
                params.put("device_name",device_name);
                params.put("imei",imei);
                params.put("clerk_id",clerk_id);
                // Both the map and the form carry the same text for orderid, since id+"" and
                // Integer.toString(id) give identical strings.
                params.put("orderid",id+"");
                params.put("mchid",mchid);
                params.put("rand",rand);
                String sign=makeSign(params);

                OkHttpClient client = new OkHttpClient();

                FormBody.Builder builder=new FormBody.Builder();
                builder.add("device_name",device_name);
                builder.add("imei",imei);
                builder.add("clerk_id",clerk_id);
                builder.add("orderid", Integer.toString(id));
                builder.add("mchid",mchid);
                builder.add("rand",rand);
                builder.add("sign",sign);

                FormBody body = builder.build();

                Request request = new Request.Builder()
                        .url(apiurl+"/app/chehuidingdan")
                        .post(body)
                        .build();
                Call call = client.newCall(request);
                // OkHttp runs these callbacks off the UI thread, so every toast and list change is
                // posted through runOnUiThread.
                call.enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast("网络错误！");
                            }
                        });
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read here on the network thread and only the finished string
                        // goes to the UI thread.
                        final String rep=response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    JSONObject jobj=new JSONObject(rep);
                                    int errcode=jobj.getInt("errcode");
                                    String errmsg=jobj.getString("errmsg");
                                    // An errcode of 0 means the cancel went through, so the list
                                    // is reloaded from page 1 to drop the order; errmsg is shown
                                    // in both branches.
                                    if(errcode==0){
                                        page=1;
                                        orders=new ArrayList<>();
                                        loadOrders();
                                        Toast.makeText(context, errmsg, Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(context, errmsg, Toast.LENGTH_SHORT).show();
                                    }

                                }catch (Exception e){
                                    // A reply that is not the expected JSON is only logged and the
                                    // user sees no message.
                                    e.printStackTrace();
                                }



                            }
                        });
                    }
                });
            }
        }.start();
    }
    /**
     * Turns each JSON object into a GoodsItem appended to orders. On page 1 it builds a
     * row-binding adapter and attaches it to the list; on later pages it only refreshes the
     * existing adapter.
     */
    public void showOrders(JSONArray data){
        ListView listView=(ListView)findViewById(R.id.orderlist1);
        try {
            // A missing or malformed field stops the loop. Rows added before it are kept and the
            // rest of that page is dropped silently.
            for (int i=0;i<data.length();i++){
                JSONObject jobj=data.getJSONObject(i);
                int orderid=jobj.getInt("id");
                // For example, goodsnum "2" and goodsprice "9.90" give "2 * 9.90"; count "3" gives
                // the bottom text 共3件商品，总额：.
                String goodsstr=jobj.getString("goodsnum")+" * "+jobj.getString("goodsprice");
                String bottomtext="共"+jobj.getString("count")+"件商品，总额：";
                GoodsItem item=new GoodsItem(orderid,jobj.getString("store_name"),jobj.getString("ctime"),
                        jobj.getString("orderSn"),jobj.getString("goodsname"),goodsstr,bottomtext,jobj.getString("amount"));
                orders.add(item);
            }
        }catch (Exception e){

        }
        // This relies on page 1 having been shown earlier, which is what created the adapter.
        if(page>1){
            adapter.notifyDataSetChanged();
        }else{
            adapter= new CommonListAdapter<GoodsItem>(orders, R.layout.item_list4) {
                @Override
                public void convert(ViewHolder holder, final GoodsItem item) {
                    holder.setText(R.id.name,item.getName());
                    holder.setText(R.id.date1,item.getInfo());
                    holder.setText(R.id.goodsname,item.getGoodsName());
                    holder.setText(R.id.num,item.getGoodsStr());
                    holder.setText(R.id.bottom_text,item.getBottomText());
                    holder.setText(R.id.text_price,item.getAmount());

                    holder.setClickListener(R.id.itemclick4, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The detail screen gets the order id as a string extra, and this
                            // activity finishes instead of staying underneath.
                            Intent info=new Intent();
                            info.putExtra("orderid", Integer.toString(item.getId()));
                            info.setClass(context,OrderdetailActivity.class);
                            startActivity(info);
                            finish();
                        }
                    });
                    holder.setClickListener(R.id.chehui, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The cancel request is sent only after the positive button; the
                            // negative button just closes the dialog.
                            new android.support.v7.app.AlertDialog.Builder(context)
                                    .setMessage("你确定要撤回订单吗？\n订单撤回后会还原库存并删除销售、出入库记录数据。")
                                    .setNegativeButton("取消",new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            showToast("正在撤回，请稍等……");
                                            int orderid=item.getId();
                                            cancelOrder(orderid);
                                        }
                                    })
                                    .create().show();
                        }
                    });
                }
            };
            listView.setAdapter(adapter);
        }
    }
    /**
     * Loads the current page only while page <= totalPages. It shows the progress dialog, builds
     * and signs the request on a worker thread, and dismisses the dialog in both callbacks.
     */
    public void loadOrders(){
        if(page<=totalPages) {
            showProgressDialog();
            new Thread() {
                @Override
                public void run() {
                    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    String imei = tm.getDeviceId();
                    String device_name = Build.MODEL;
                    // The search text is read when each page is requested, so scrolled-in pages
                    // use whatever is in the box at that moment.
                    String search_val = ((EditText) findViewById(R.id.search_val)).getText().toString();
                    String clerk_id = Integer.toString(preferences.getInt("clerk_id", 0));
                    String rand = getTime();
                    String mchid = preferences.getString("mchid", "0");
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("device_name", device_name);
                    params.put("imei", imei);
                    params.put("clerk_id", clerk_id);
                    params.put("p", page+"");
                    params.put("search_val", search_val);
                    params.put("mchid", mchid);
                    params.put("rand", rand);
                    String sign = makeSign(params);

                    OkHttpClient client = new OkHttpClient();

                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("device_name", device_name);
                    builder.add("imei", imei);
                    builder.add("clerk_id", clerk_id);
                    builder.add("p", Integer.toString(page));
                    builder.add("search_val", search_val);
                    builder.add("mchid", mchid);
                    builder.add("rand", rand);
                    builder.add("sign", sign);

                    FormBody body = builder.build();

                    Request request = new Request.Builder()
                            .url(apiurl + "/app/load_order")
                            .post(body)
                            .build();
                    Call call = client.newCall(request);
                    call.enqueue(new Callback() {

                        @Override
                        public void onFailure(Call call, IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dissmissProgressDialog();
                                    // A failed scroll-triggered request moves page back and
                                    // re-enables loading. When canLoad is already true, the
                                    // failure came from a page-1 load and page stays 1.
                                    if (!canLoad) { page = page - 1; canLoad = true; }
                                    Toast.makeText(context, "网络错误！", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            final String rep = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dissmissProgressDialog();
                                    try {
                                        JSONObject jobj = new JSONObject(rep);
                                        int errcode = jobj.getInt("errcode");
                                        String errmsg = jobj.getString("errmsg");
                                        if (errcode == 0) {
                                            // totalPages is refreshed before the rows are shown,
                                            // so the next scroll compares against the latest
                                            // count.
                                            totalPages = jobj.getInt("total_pages");
                                            JSONArray data = jobj.getJSONArray("data");
                                            showOrders(data);
                                            canLoad = true;
                                        } else {
                                            Toast.makeText(context, errmsg, Toast.LENGTH_SHORT).show();
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // An error answer leaves the page to be asked for again.
                                    if (!canLoad) { page = page - 1; canLoad = true; }
                                }
                            });
                        }
                    });
                }
            }.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens HomeActivity and finishes this one, whatever screen came before.
        Intent info=new Intent();
        info.setClass(context,HomeActivity.class);
        startActivity(info);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_orders);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);


        // context must be set before initListeners and loadOrders, because their callbacks use it.
        context=this;
        initListeners();
        loadOrders();


    }

}
