/*
 * Shows a paged list of payment records, with a back control that closes the screen. bindViews
 * finds the list and back control and attaches the scroll listener, and loadPage then posts a
 * signed request for the current page on a background thread. Each success answer sets totalPages
 * and passes the "data" array to showRecords, which appends PayRecord objects and builds the
 * adapter on page 1 or refreshes it later. Paging uses the canLoadMore flag: it is cleared and
 * page raised before a scroll-triggered request, then restored when the answer or failure arrives.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.example.kyle.yixinu_jinxiao_v1.bean.PayRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayRecordsActivity extends CommonActivity implements View.OnClickListener {


    /**
     * Back control; onClick finishes the activity when it is tapped.
     */
    private ImageView backButton;

    /**
     * Found in bindViews and used by showRecords to set the page-1 adapter.
     */
    private ListView listView;


    public BaseAdapter adapter = null;
    public ArrayList<PayRecord> payRecords = new ArrayList<PayRecord>();

    /**
     * 1-based number of the page last asked for; totalPages stays 1 until the first success
     * answer, so before then only page 1 can be sent.
     */
    private int page = 1;
    private int totalPages = 1;

    /**
     * Cleared when the next page is requested, and set again when its answer or failure arrives
     * (a failed page is asked for again).
     */
    protected boolean canLoadMore = true;
    protected boolean atBottom;
    protected AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // e.g. first visible row 20 with 6 visible out of 26 rows means the last row is
            // showing; an empty list also counts as the bottom.
            if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                atBottom = true;
            } else {
                atBottom = false;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // Fires once per scroll that comes to rest at the bottom with no page in flight; after
            // page passes totalPages, loadPage sends nothing and the flag stays cleared, which
            // ends further loads.
            if (scrollState == SCROLL_STATE_IDLE && atBottom && canLoadMore) {
                canLoadMore = false;
                page += 1;
                loadPage();
            }
        }
    };

    /**
     * Must run before loadPage, because showRecords sets the adapter on listView.
     */
    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.payrecord_back);
        listView = (ListView) findViewById(R.id.payrecord_listview);

        backButton.setOnClickListener(this);
        listView.setOnScrollListener(scrollListener);

    }


    public void loadPage() {
        if (page <= totalPages) {
            showProgressDialog();
            new Thread() {
                public void run() {

                    // The signed map and the form carry the same four fields, clerk_id (default
                    // 0), p, mchid (default "0") and rand, with the signature added to the form as
                    // a fifth.
                    String clerk_id = Integer.toString(preferences.getInt("clerk_id", 0));
                    String rand = getTime();
                    String mchid = preferences.getString("mchid", "0");
                    HashMap map = new HashMap();
                    map.put("clerk_id", clerk_id);
                    map.put("p", page + "");
                    map.put("mchid", mchid);
                    map.put("rand", rand);
                    String sign = makeSign(map);
                    OkHttpClient client = new OkHttpClient();
                    FormBody formBody = new FormBody.Builder()
                            .add("clerk_id", clerk_id)
                            .add("p", Integer.toString(page))
                            .add("mchid", mchid)
                            .add("rand", rand)
                            .add("sign", sign)
                            .build();
                    // Both callbacks run on an OkHttp worker thread, so all UI work is posted with
                    // runOnUiThread, with the activity itself as the toast context.
                    client.newCall(new Request.Builder()
                            .url(apiurl + "/app/collection_record")
                            .post(formBody)
                            .build()).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dissmissProgressDialog();
                                    // Only a scroll-triggered request has the flag cleared, so a
                                    // failed first load keeps page at 1 while a failed later page
                                    // is rolled back and asked for again on the next bottom
                                    // scroll.
                                    if (!canLoadMore) { page -= 1; canLoadMore = true; }
                                    Toast.makeText(PayRecordsActivity.this, "网络错误！", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            // Read on the worker thread because reading the body is blocking I/O.
                            final String str = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog closes on every answer, whether it parses or not.
                                    dissmissProgressDialog();
                                    try {
                                        JSONObject jsonObject = new JSONObject(str);
                                        int errorCode = jsonObject.getInt("errcode");
                                        String errmsg = jsonObject.getString("errmsg");
                                        if (errorCode == 0) {
                                            totalPages = jsonObject.getInt("total_pages");
                                            JSONArray data = jsonObject.getJSONArray("data");
                                            showRecords(data);
                                            // Setting the flag only on success lets the check
                                            // after the catch roll back an error answer or
                                            // unparseable JSON.
                                            canLoadMore = true;
                                        } else {
                                            Toast.makeText(PayRecordsActivity.this, errmsg, Toast.LENGTH_SHORT).show();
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
     * Each entry needs store_name, id, date, pay_method, clerk_name, money and comment; a missing
     * key or wrong type ends the loop, and the entries before it stay in payRecords.
     */
    public void showRecords(JSONArray data) {

        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                System.out.println(obj);
                int id = obj.getInt("id");

                PayRecord payRecord = new PayRecord(obj.getString("store_name"), obj.getInt("id"), obj.getString("date"), obj.getString("pay_method"), obj.getString("clerk_name"), obj.getString("money"), obj.getString("comment"));

                payRecords.add(payRecord);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Pages above 1 reuse the page-1 adapter and only redraw it with the rows appended to
        // payRecords.
        if (page > 1) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new CommonListAdapter<PayRecord>(payRecords, R.layout.listview_payrecord) {
                @Override
                public void convert(final CommonListAdapter.ViewHolder viewHolder, final PayRecord payRecord) {

                    viewHolder.setText(R.id.payrecord_lv_storename, payRecord.getStoreName());
                    viewHolder.setText(R.id.payrecord_lv_recordid, payRecord.getId() + "");
                    viewHolder.setText(R.id.payrecord_lv_paytime, payRecord.getDate());

                    // The method code is trimmed and compared as text: "1" to "5" map to cash,
                    // card, WeChat, Alipay and other labels, e.g. " 3 " shows the WeChat label,
                    // while an empty or unknown code leaves the type blank.
                    String pay_method = payRecord.getPayMethod().trim();
                    String pay_name = "";
                    if (!TextUtils.isEmpty(pay_method)) {
                        if (pay_method.equals("1")) {
                            pay_name = "现金";
                        } else if (pay_method.equals("2")) {
                            pay_name = "刷卡";
                        } else if (pay_method.equals("3")) {
                            pay_name = "微信";
                        } else if (pay_method.equals("4")) {
                            pay_name = "支付宝";
                        } else if (pay_method.equals("5")) {
                            pay_name = "其他";
                        }
                    }

                    viewHolder.setText(R.id.payrecord_lv_paytype, pay_name);
                    viewHolder.setText(R.id.payrecord_lv_cashier, payRecord.getClerkName());

                    viewHolder.setText(R.id.payrecord_lv_jine, payRecord.getMoney());
                    viewHolder.setText(R.id.payrecord_lv_notes, payRecord.getComment());

                    viewHolder.setText(R.id.payrecord_lv_jine, "￥" + payRecord.getMoney());

                    //点击打印按钮时要做的操作
                    viewHolder.setClickListener(R.id.payrecord_lv_print, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Toast.makeText(PayRecordsActivity.this, "调用打印的方法", Toast.LENGTH_SHORT).show();

                        }
                    });

                }
            };
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back control is handled; clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.payrecord_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_records);
        bindViews();
        loadPage();
    }

}
