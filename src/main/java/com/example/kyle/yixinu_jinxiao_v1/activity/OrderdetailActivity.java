/*
 * Shows one sales order fetched from the server. onCreate reads the order id from the launching
 * intent, and requestDetail posts a signed request on a background thread. A success answer is
 * handed on the UI thread to showOrderDetail, which fills four header text views and binds the
 * goods list. The order id, the context field and goodsList are shared between these steps, so the
 * id must be loaded and the context set before the request starts. Pressing back opens the
 * SaleOrders screen and closes this one instead of returning to whatever was beneath it.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.BaseAdapter;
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
import com.lidroid.xutils.BitmapUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderdetailActivity extends CommonActivity{
    private Context context;
    public BaseAdapter adapter = null;
    public  String orderId ;
    /**
     * Reads the "orderid" extra into orderId; this has to run before requestDetail, whose thread
     * sends that value as the "id" form field.
     */
    public void loadOrderId(){
        Intent intent  = getIntent();
        orderId = intent.getStringExtra("orderid");
    }
    //定义商品类
    class OrderGoods{
        public OrderGoods(int id,String name,String price,String count,String gift,String total,String returnCount,String thumb) {
            this.name = name;
            this.price = price;
            this.count = count;
            this.gift = gift;
            this.total = total;
            this.returnCount = returnCount;
            this.thumb = thumb;
            this.id = id;
        }
        /**
         * Every field is a display string except id, and only name, price, count, gift and thumb
         * have getters that the list rows read.
         */
        private String name;
        private String price;
        private String count;
        private String gift;
        private String total;
        private String returnCount;
        private String thumb;
        private int id;
        public String getName(){
            return  name;
        }
        public String getPrice() {
            return  price;
        }
        public String getCount(){
            return  count;
        }
        public String getGift(){
            return  gift;
        }
        public String getThumb(){
            return  thumb;
        }
    }

    /**
     * Backing list for the goods adapter; showOrderDetail appends to it and never clears it.
     */
    public ArrayList<OrderGoods> goodsList = new ArrayList<OrderGoods>();

    /**
     * Expects the "data" object of the answer, with an "info" object for the header and a "list"
     * array of goods; a missing key or a number that fails to parse jumps to the catch below,
     * leaving the views set so far filled and the adapter not set.
     */
    public  void showOrderDetail(JSONObject orderDetail){
        try{
            JSONObject info = orderDetail.getJSONObject("info");
            JSONArray list = orderDetail.getJSONArray("list");
            String storeName = info.getString("store_name");
            TextView storeNameView = (TextView)findViewById(R.id.textView4);
            storeNameView.setText(storeName);
            String createTime = info.getString("createTime");
            TextView createTimeView = (TextView)findViewById(R.id.textView3);
            createTimeView.setText(createTime);
            String priceMod = info.getString("priceMod");
            TextView priceModView = (TextView)findViewById(R.id.textView8);
            priceModView.setText(priceMod);
            String amount = info.getString("amount");
            TextView amountView = (TextView)findViewById(R.id.textView5);
            amountView.setText(amount);
            ListView goodslist = (ListView)findViewById(R.id.goodslist);
            // Each entry's id and gift count arrive as strings and are parsed, while goodsnum is
            // read as a number; the line total is (count minus gift) times price, e.g. 5 pieces
            // with 1 free at 2.5 gives 4 × 2.5 = 10.0.
            for(int i=0;i<list.length();i++){
                JSONObject goodsInfo = list.getJSONObject(i);
                int goodsId = Integer.parseInt(goodsInfo.getString("id"));
                String goodsName = goodsInfo.getString("goodsname");
                double price = Double.parseDouble(goodsInfo.getString("goodsprice"));
                int count = goodsInfo.getInt("goodsnum");
                int gift = Integer.parseInt(goodsInfo.getString("presentnum"));
                int returnCount = 0;
                double total = (count-gift)*price;
                String thumb = goodsInfo.getString("goodsthumb");
                goodsList.add(new OrderGoods(goodsId,goodsName,Double.toString(price),Integer.toString(count),Integer.toString(gift),Double.toString(total),Integer.toString(returnCount),thumb));
            }
            adapter = new CommonListAdapter<OrderGoods>(goodsList, R.layout.item_list3) {
                @Override
                public void convert(final CommonListAdapter.ViewHolder viewHolder, OrderGoods goods) {

                        // A negative count switches the row label to the return prefix; zero and
                        // positive counts keep the outbound prefix.
                        String txt = "出库:";
                        if(Integer.parseInt(goods.getCount())<0){
                            txt = "退货:";
                        }
                        viewHolder.setText(R.id.name, goods.getName());
                        viewHolder.setText(R.id.price, "售价:" + goods.getPrice());
                        viewHolder.setText(R.id.num, txt + goods.getCount());
                        viewHolder.setText(R.id.per, "赠送:" + goods.getGift());
                        // A new BitmapUtils is made for every bound row, using the context field
                        // set in onCreate.
                        viewHolder.setImage(new BitmapUtils(context), R.id.goodsimage, goods.getThumb());
                    }
            };
            goodslist.setAdapter(adapter);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }



    /**
     * The request is built off the UI thread: clerk_id defaults to 0 and mchid to "0" when not
     * saved, and the four fields signed by makeSign are exactly the four sent in the form, with
     * the signature added as a fifth.
     */
    public void requestDetail(){
        showProgressDialog();
        new Thread() {
            public void run() {
                String clerk_id = Integer.toString(preferences.getInt("clerk_id",0));
                String rand = getTime();
                String mchid = preferences.getString("mchid","0");
                HashMap map = new HashMap();
                map.put("clerk_id", clerk_id);
                map.put("id", orderId);
                map.put("mchid", mchid);
                map.put("rand", rand);
                String sign = makeSign(map);
                OkHttpClient client = new OkHttpClient();
                FormBody formBody = new FormBody.Builder()
                        .add("clerk_id", clerk_id)
                        .add("id", orderId)
                        .add("mchid", mchid)
                        .add("rand", rand)
                        .add("sign", sign)
                        .build();
                // enqueue returns at once; both callbacks run on an OkHttp worker thread, so every
                // dialog, view and toast change is posted with runOnUiThread.
                client.newCall(new Request.Builder()
                        .url(apiurl + "/app/Orderdetail")
                        .post(formBody)
                        .build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dissmissProgressDialog();
                                Toast.makeText(context, "网络错误！", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // The body is read into a string here on the worker thread, because
                        // reading it is blocking I/O and the Runnable below only parses the
                        // string.
                        final String str = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The progress dialog closes before parsing, so it goes away on
                                // success, on a non-zero errcode and on unparseable JSON alike;
                                // parse errors are only printed.
                                dissmissProgressDialog();
                                try {
                                    JSONObject jsonObject = new JSONObject(str);
                                    int errorCode = jsonObject.getInt("errcode");
                                    String errmsg = jsonObject.getString("errmsg");
                                    // errcode 0 means success and "data" holds the order; any
                                    // other code shows the server's errmsg as a toast.
                                    if (errorCode == 0) {
                                        JSONObject orderDetail = jsonObject.getJSONObject("data");
                                        showOrderDetail(orderDetail);
                                        loaded = true;
                                    } else {
                                        Toast.makeText(context, errmsg, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderdetail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // context has to be set before requestDetail, since the callbacks' toasts and the row
        // image loader use it.
        context = this;
        loadOrderId();
        requestDetail();
    }
    /**
     * Starts true and is set true again after a successful detail answer.
     */
    protected boolean loaded = true;
    /**
     * Overrides the default back behaviour: starts SaleOrders as a new activity and then finishes
     * this one.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setClass(context,SaleOrders.class);
        startActivity(intent);
        finish();
    }

}
