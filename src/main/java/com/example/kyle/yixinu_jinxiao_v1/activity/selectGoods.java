/*
 * Lists goods from the server page by page, filtered by a name search, and adds a tapped item to a
 * local order table. onCreate reads from, user_id and goods_name from the intent, prefills the
 * search box and runs loadGoods. The search button and the scroll listener call loadGoods again,
 * sharing pageIndex, totalPages, canLoadMore and the goods list. Each answer is handled on the UI
 * thread by showGoods, which appends rows and builds or refreshes the adapter. A row tap calls
 * addToOrder, which merges the item into the orderGoods SQLite table, and the back key returns to
 * the screen named by from.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

import com.example.kyle.yixinu_jinxiao_v1.DatabaseHelper;
import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.adapter.CommonListAdapter;
import com.lidroid.xutils.BitmapUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class selectGoods extends CommonActivity{

    private Context context;
    /**
     * Customer id from the intent, posted as user_id with every page request.
     */
    private String userId;
    public BaseAdapter adapter = null;
    public ArrayList<GoodsItem> goods = new ArrayList<GoodsItem>();
    private int pageIndex = 1;
    private int totalPages = 1;
    protected boolean canLoadMore = true;
    String from = "";
    /**
     * Initial search text passed in through the intent.
     */
    private String goodsName;
    /**
     * Adds num units of one goods row to orderGoods inside a single transaction and returns a
     * status. The result is -2 on any exception, -1 when the existing row plus num would exceed
     * store_num, and 0 when the row exists and store_num is 0. Otherwise it returns the quantity
     * worked out below. Only paths that reach setTransactionSuccessful keep their writes; every
     * early exit ends the transaction without it.
     */
    public int addToOrder(int goods_id, String goods_name, int num, int present_num, Double price, String user_id, String store_name, int store_num, String thumb,String unit) {
        DatabaseHelper mHelper = new DatabaseHelper(context);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int added = 1;
        db.beginTransaction();
        try {
            // Rows are keyed by goods_id alone, so tapping the same goods again updates its row
            // instead of inserting a second one.
            Cursor c = db.rawQuery("select * from orderGoods where goods_id = ?", new String[] {Integer.toString(goods_id)});
            if (c.moveToFirst() == true) {
                if(store_num == 0){
                    db.endTransaction();
                    return 0;
                }else{
                    int db_num = c.getInt(c.getColumnIndex("num"));
                    int db_present_num = c.getInt(c.getColumnIndex("present_num"));
                    // Stock is checked against the sum, e.g. 4 already ordered plus num 1 against
                    // store_num 4 gives 5 > 4, which returns -1 without writing.
                    if(db_num + num>store_num){
                        db.endTransaction();
                        return -1;
                    }else{
                        // added becomes the row's new charged count, not the increment. With 2
                        // ordered, no gifts and num 1 it is 3, so total becomes 3*price and the
                        // toast shows +3. The stored store_num is also refreshed.
                        added = db_num + num - (db_present_num + present_num);
                        db.execSQL("update orderGoods set num=num+" + num + ",total=" + added + "*price,store_num="+ store_num +" where goods_id=" + goods_id);
                    }
                }
            } else {
                // For transferapply, a new row with no stock gets store_num 1, so the clamp below
                // still lets one unit in.
                if(!TextUtils.isEmpty(this.from) && this.from.equals("transferapply")){
                    if(store_num <= 0){
                        store_num = 1;
                    }
                }
                // num is clamped to stock. With store_num 0, the row is inserted with num 0 and
                // the method returns 0. When num fits, added keeps its initial 1 whatever num is.
                if(num>store_num){
                    added = store_num;
                    num = store_num;
                }
                // The charged total is (num - present_num) * price, rounded half-up to two
                // decimals, e.g. 3 units at 2.5 with no gifts gives 7.5.
                Double total = (num - present_num) * price;
                Double totals = new BigDecimal(total).setScale(2, java.math.BigDecimal.ROUND_HALF_UP).doubleValue();
                String sql = "insert into orderGoods ( goods_id,goods_name,num,present_num,price,total,user_id,store_num,store_name,danwei,thumb) " +
                             " values ( ?,?,?,?,?,?,?,?,?,?,? )";
                // Bound parameters fill all eleven columns, and the unit argument is stored in
                // danwei.
                db.execSQL(sql, new Object[] {goods_id, goods_name, num, present_num, price, totals, user_id, store_num, store_name, unit, thumb});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            db.endTransaction();
            return -2;
        }
        db.endTransaction();
        return added;
    }
    public void initViews()
    {
        Button button = (Button) findViewById(R.id.btn_search);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Search restarts at page 1 with a fresh list, which makes showGoods build a new
                // adapter. totalPages keeps its last value, so the search is sent only while that
                // value is at least 1.
                pageIndex = 1;
                goods = new ArrayList<GoodsItem>();
                loadGoods();
            }
        });

        ListView goodslist = (ListView) findViewById(R.id.goodslist2);
        goodslist.setOnScrollListener(scrollListener);
    }

    public void showGoods(JSONArray data){
        ListView goodslist = (ListView) findViewById(R.id.goodslist2);
        try {
            // Each entry must carry id, thumb, goodsname, shopPrice, sn, num and danwei. A missing
            // key throws and stops the loop at that entry.
            for(int i=0;i < data.length();i++){
                JSONObject goodsItem = data.getJSONObject(i);
                int id = goodsItem.getInt("id");
                String imgurl = goodsItem.getString("thumb");
                String goods_name = goodsItem.getString("goodsname");
                String price = goodsItem.getString("shopPrice");
                String sn = goodsItem.getString("sn");
                String num = goodsItem.getString("num");
                String danwei = goodsItem.getString("danwei");
                goods.add(new GoodsItem(id,goods_name,price,num,sn,imgurl,danwei));
            }
        } catch (Exception e) {
            // keep the goods parsed before the malformed entry
        }
        // Later pages only append to goods, which the existing adapter already wraps. Page 1
        // creates the adapter.
        if (pageIndex > 1) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new CommonListAdapter<GoodsItem>(goods, R.layout.item_list2) {
                @Override
                public void convert(ViewHolder holder, GoodsItem g) {
                    final GoodsItem item = g;
                    holder.setText(R.id.name, g.getName());
                    holder.setText(R.id.name2, g.getPrice() + "");
                    holder.setText(R.id.name3, "库存：" + g.getNum() + "");
                    holder.setText(R.id.name4, "编号：" + g.getSn() + "");
                    // A new BitmapUtils is made each time a row is bound, to load its thumb into
                    // goodsimage.
                    holder.setImage(new BitmapUtils(context), R.id.goodsimage, g.getThumb());
                    holder.setClickListener(R.id.itemclick2, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // store_name and user_id are the keys selectCur commits when a store
                            // is picked. Empty strings are used when neither was saved.
                            String store_name = preferences.getString("store_name", "");
                            String user_id = preferences.getString("user_id", "");
                            // Each tap adds one unit with no gifts. Price and stock are parsed
                            // from the row's strings here, outside addToOrder's catch, so a
                            // non-numeric value throws from this handler rather than producing -2.
                            int added = addToOrder(item.getId(), item.getName(), 1, 0, Double.valueOf(Double.parseDouble(item.getPrice())), user_id, store_name, Integer.parseInt(item.getNum()), item.getThumb(), item.getUnit());
                            // -2 and -1 show dialogs. A result of 0 or more toasts the name with
                            // +added, e.g. Tea +3.
                            if (added == -2) {
                                alert(context, "不知道什么原因添加失败了！");
                            } else if (added == -1) {
                                alert(context, "库存不足！");
                            } else {
                                Toast.makeText(context, item.getName() + " +" + added, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            };
            goodslist.setAdapter(adapter);
        }
    }

    protected boolean scrolledToBottom;
    protected AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // The bottom is reached when the last row is visible, e.g. 10 plus 5 equals 15 rows.
            // An empty list also matches.
            if (firstVisibleItem + visibleItemCount == totalItemCount)
                scrolledToBottom = true;
            else
                scrolledToBottom = false;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && scrolledToBottom && canLoadMore) {
                // Cleared before the request and restored when its answer or failure arrives, so
                // a failed page is asked for again.
                canLoadMore = false;
                // If the advanced page is above totalPages, loadGoods sends nothing. canLoadMore
                // then stays false until a search request completes.
                pageIndex++;
                loadGoods();
            }
        }};

    public void loadGoods(){
        if(pageIndex <= totalPages){
            showProgressDialog();
            // The thread only gathers inputs and builds the call. enqueue runs it on OkHttp's
            // thread, and both callbacks return to the UI thread before they touch views or paging
            // fields.
            new Thread() {
                @Override
                public void run() {
                    EditText k = (EditText) findViewById(R.id.search_val);
                    String key = k.getText().toString();
                    String store = preferences.getInt("clerk_id", 0) + "";
                    String clerk_id = store;
                    String rand = getTime();
                    String user_id = userId;
                    String mchid = preferences.getString("mchid", "0");
                    // Set by the switch_11 toggle in systemsettings and posted as delivery_ware.
                    int  delivery_warehouse = preferences.getInt("delivery_warehouse", 0); //1：启用0：禁用
                    // sign is computed from this map alone, which holds the same seven fields the
                    // form posts.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("clerk_id",clerk_id);
                    params.put("user_id",user_id);
                    params.put("goods_name",key);
                    params.put("delivery_ware",delivery_warehouse + "");
                    params.put("p",pageIndex + "");
                    params.put("mchid",mchid);
                    params.put("rand",rand);
                    String sign = makeSign(params);
                    final String url = apiurl + "/app/load_goods";
                    OkHttpClient httpClient = new OkHttpClient();
                    FormBody requestBody = new FormBody.Builder()
                            .add("clerk_id",clerk_id)
                            .add("user_id",user_id)
                            .add("delivery_ware",delivery_warehouse + "")
                            .add("p",pageIndex+"")
                            .add("goods_name",key)
                            .add("mchid",mchid)
                            .add("rand",rand)
                            .add("sign",sign)
                            .build();
                    Request request = new Request.Builder()
                            .url(url)
                            .post(requestBody)
                            .build();
                    //new call
                    Call call = httpClient.newCall(request);
                    call.enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call,Response response) throws IOException {
                            // The body is read on OkHttp's thread before the handling switches to
                            // the UI thread.
                            final String json = response.body().string();
                            // The response is parsed and shown inside runOnUiThread, because
                            // showGoods touches the ListView and adapter.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dissmissProgressDialog();
                                    try {
                                        JSONObject res = new JSONObject(json);
                                        int errcode = res.getInt("errcode");
                                        String errmsg = res.getString("errmsg");
                                        // errcode 0 replaces totalPages with total_pages and shows
                                        // the data, while other codes toast errmsg. Parse errors
                                        // are only logged, with no toast.
                                        if(errcode == 0 ) {
                                            totalPages = res.getInt("total_pages");
                                            JSONArray data = res.getJSONArray("data");
                                            showGoods(data);
                                            // Marking success here stops the rollback below from
                                            // lowering pageIndex.
                                            canLoadMore = true;
                                        }else{
                                            Toast.makeText(context, errmsg, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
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
                                    // A failed scroll load steps pageIndex back, e.g. 3 to 2, so
                                    // the next scroll asks for page 3 again. A page-1 load leaves
                                    // it alone because canLoadMore was still true.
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
        setContentView(R.layout.activity_select_goods);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        context = this;
        Intent intent = getIntent();
        // from decides both the transferapply stock rule in addToOrder and where the back key
        // goes.
        this.from = intent.getStringExtra("from");
        userId = intent.getStringExtra("user_id");
        goodsName = intent.getStringExtra("goods_name");
        EditText editText = (EditText) findViewById(R.id.search_val);
        // Prefilling the box makes the first loadGoods filter by the passed goods name.
        editText.setText(goodsName);
        initViews();
        loadGoods();
    }

    @Override
    public void onBackPressed(){
        // Back always starts an activity for this intent and then finishes this one. Only the from
        // values chuohuokaidan and transferapply set a destination class.
        Intent intent = new Intent();
        if(!TextUtils.isEmpty(this.from) && this.from.equals("chuohuokaidan")){
            intent.setClass(context, v2_chuhuo.class);
        }else if(!TextUtils.isEmpty(this.from) && this.from.equals("transferapply")){
            intent.setClass(context, v2_diaobo.class);
        }
        startActivity(intent);
        this.finish();
    }
}
