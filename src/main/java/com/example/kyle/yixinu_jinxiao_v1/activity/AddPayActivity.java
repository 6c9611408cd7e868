/*
 * Records a customer payment and posts it to the server. onCreate reads user_id and store_name
 * from the launching intent. initViews binds the widgets and starts a one-second clock that keeps
 * payDateView showing the current time. onClick keeps the five payment checkboxes mutually
 * exclusive and stores a code from 1 to 5 in payMethod. A confirmed submit runs submitPayment,
 * which validates the inputs, signs the fields with makeSign and posts them as a form to apiurl +
 * "/app/collect_money", then reports the JSON errcode/errmsg as a toast.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.utils.DateFormatter;
import com.example.kyle.yixinu_jinxiao_v1.utils.NetworkUtils;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 客户收款
 */
public class AddPayActivity extends CommonActivity implements View.OnClickListener{

    private ImageView backView;
    private TextView submitView, storeNameView, selectCustomerView, payDateView, printView;
    private EditText payAmountInput;
    private EditText notesInput;
    private CheckBox cashBox, cardBox, wechatBox, alipayBox, otherBox, printCheckBox, printCheckBox2;
    /**
     * Taken from the "user_id" intent extra (0 when absent) and sent to the server as "id".
     */
    private int userId;
    /**
     * May be null when the intent has no "store_name" extra; initViews shows an empty string in
     * that case.
     */
    String storeName;


    /**
     * Created by startClock and cancelled in onDestroy.
     */
    Timer refreshTimer=null;
    /**
     * Payment code: 0 means no box ticked, then 1 cashBox, 2 cardBox, 3 wechatBox, 4 alipayBox, 5
     * otherBox; submitPayment refuses 0.
     */
    int payMethod=0;

    /**
     * Built without a Looper during activity construction, so it is bound to the main thread; this
     * lets the Timer thread hand each tick over so that setText runs on the UI thread.
     */
    private Handler clockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    try {
                        // The string shown here is what submitPayment later reads back and sends
                        // as "date", so the submitted time is that of the last tick.
                        String curtime = DateFormatter.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                        payDateView.setText(curtime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Checks run in order and the first failure shows a toast and returns before any dialog or
     * thread starts. The trimmed values are read here on the UI thread and captured as finals for
     * the background thread.
     */
    private void submitPayment() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToast("当前无网络连接");
            return;
        }
        final String storeText = storeNameView.getText().toString().trim();
        if (TextUtils.isEmpty(storeText)) {
            showToast("店铺名称不能为空");
            return;
        }
        final String amount = payAmountInput.getText().toString().trim();
        if (TextUtils.isEmpty(amount)) {
            showToast("收款金额不能为空");
            return;
        }
        final String note = notesInput.getText().toString().trim();
        if (TextUtils.isEmpty(note)) {
            showToast("说明备注不能为空");
            return;
        }

        // Unticking the only ticked box sets payMethod back to 0, so this also catches a box that
        // was ticked and then cleared.
        if (payMethod==0) {
            showToast("付款方式不能为空");
            return;
        }
        // Both network callbacks below dismiss this dialog, so every completed request closes it.
        showProgressDialog();
        // The thread only assembles and enqueues the request; OkHttp runs the call itself on its
        // own worker thread, which is why both callbacks switch back with runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                // A missing clerk_id is sent as "0".
                final String clerkId = Integer.toString(preferences.getInt("clerk_id", 0));
                // Unix time in seconds from getTime, as a decimal string.
                String rand = getTime();
                String mchid = preferences.getString("mchid", "0");
                int print = printCheckBox.isChecked() ? 1 : 0;
                final String sdate = payDateView.getText().toString();

                // Keys and values here mirror the form body below, without "sign"; the signature
                // covers only what is in this map, so a field added to only one of the two is
                // either unsigned or signed but not sent.
                HashMap hashMap = new HashMap();
                hashMap.put("clerk_id", clerkId);
                hashMap.put("mchid", mchid);
                hashMap.put("rand", rand);
                hashMap.put("id", userId + "");
                hashMap.put("store_name", storeText);
                hashMap.put("pay_method", payMethod + "");
                hashMap.put("money", amount);
                hashMap.put("comment", note);
                hashMap.put("print", print + "");
                hashMap.put("date", sdate);
                // makeSign sorts the keys, giving clerk_id, comment, date, id, mchid, money,
                // pay_method, print, rand, store_name, and hashes the stored key followed by
                // "clerk_id=…&comment=…&…".
                String sign = makeSign(hashMap);

                OkHttpClient client = new OkHttpClient();
                FormBody loadbody = new FormBody.Builder()
                        .add("clerk_id", clerkId)
                        .add("mchid", mchid)
                        .add("rand", rand)
                        .add("id", userId + "")
                        .add("store_name", storeText)
                        .add("pay_method", payMethod + "")
                        .add("money", amount)
                        .add("comment", note)
                        .add("print", print + "")
                        .add("date", sdate)
                        .add("sign", sign)
                        .build();
                Request getloadrequest = new Request.Builder()
                        .url(apiurl + "/app/collect_money")
                        .post(loadbody)
                        .build();
                // enqueue returns at once; exactly one of onFailure or onResponse is called later
                // on an OkHttp thread.
                client.newCall(getloadrequest).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dissmissProgressDialog();
                                showToast("添加失败");
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // The body is read here on the callback thread because reading it can
                        // block and can throw IOException; only the resulting string is passed to
                        // the UI thread.
                        final String tmp_result = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dissmissProgressDialog();
                                try {
                                    // A body that is not JSON, or that lacks errcode or errmsg,
                                    // throws here and ends in the generic failure toast of the
                                    // catch block.
                                    JSONObject jsonObject = new JSONObject(tmp_result);
                                    int errcode = jsonObject.getInt("errcode");
                                    String errmsg = jsonObject.getString("errmsg");
                                    // errcode 0 is success; any other value shows the server's
                                    // errmsg.
                                    if (errcode == 0) {
                                        System.out.println("添加成功");
                                        showToast("添加成功");
                                    } else {
                                        showToast(errmsg == null ? "添加失败" : errmsg);
                                        System.out.println("添加失败");
                                    }


                                }catch (Exception e) {
                                    showToast("添加失败");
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
     * Must run after setContentView and after storeName is read, which is the order onCreate uses.
     */
    public void initViews(){
        backView= (ImageView) findViewById(R.id.addpay_back);
        submitView= (TextView) findViewById(R.id.addpay_submit);
        storeNameView= (TextView) findViewById(R.id.addpay_storename);
        storeNameView.setText(storeName==null?"":storeName);
        selectCustomerView= (TextView) findViewById(R.id.addpay_selectcustomer);

        payDateView= (TextView) findViewById(R.id.addpay_pay_date);
        // The first tick comes one second later, so until then payDateView shows whatever text the
        // layout gives it.
        startClock();

        payAmountInput= (EditText) findViewById(R.id.addpay_payjine);
        notesInput= (EditText) findViewById(R.id.addpay_notes);

        printView= (TextView) findViewById(R.id.addpay_print);
        printCheckBox= (CheckBox) findViewById(R.id.addpay_box_print);
        cashBox= (CheckBox) findViewById(R.id.addpay_radio_xinjin);
        cardBox= (CheckBox) findViewById(R.id.addpay_radio_shuaka);
        wechatBox= (CheckBox) findViewById(R.id.addpay_radio_weichat);
        alipayBox= (CheckBox) findViewById(R.id.addpay_radio_zhifubao);
        otherBox= (CheckBox) findViewById(R.id.addpay_radio_other);
        // Looks up the same id as printCheckBox, so both fields point to one checkbox; the click
        // listener is attached through this one.
        printCheckBox2= (CheckBox) findViewById(R.id.addpay_box_print);

        backView.setOnClickListener(this);
        submitView.setOnClickListener(this);
        selectCustomerView.setOnClickListener(this);
        cashBox.setOnClickListener(this);
        cardBox.setOnClickListener(this);
        wechatBox.setOnClickListener(this);
        alipayBox.setOnClickListener(this);
        otherBox.setOnClickListener(this);
        printCheckBox2.setOnClickListener(this);

    }
    /**
     * Fires first after 1000 ms and then every 1000 ms on the Timer's own thread, which may not
     * touch views, so it only sends a what=1 message to clockHandler.
     */
    public void startClock() {
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                clockHandler.sendMessage(message);
            }
        }, 1000, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.addpay_back:
                finish();
                break;
            case R.id.addpay_submit:
                // Submission happens only from the positive button; the negative button just
                // closes the dialog.
                new android.support.v7.app.AlertDialog.Builder(AddPayActivity.this)
                        .setMessage("你确定要添加收款记录吗？\n添加后会修改财务记录并修改订单付款状态，提交后记录不能撤回。")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showToast("正在提交，请稍等……");
                                submitPayment();
                            }
                        }).create().show();

                break;
            // Opens selectCur with from=addpay and finishes this screen, so anything typed here is
            // discarded.
            case R.id.addpay_selectcustomer:
                startActivity(new Intent(AddPayActivity.this, selectCur.class)
                        .putExtra("from","addpay"));
                finish();
                break;
            // Each checkbox case works the same way: ticking stores its code and unticks the other
            // four, and unticking stores 0. setChecked does not fire OnClickListener, so ticking
            // cardBox while cashBox is ticked sets 2 and clears cashBox without cashBox's case
            // resetting payMethod to 0.
            case R.id.addpay_radio_xinjin:
                if (cashBox.isChecked()){
                    payMethod=1;
                    cardBox.setChecked(false);
                    wechatBox.setChecked(false);
                    alipayBox.setChecked(false);
                    otherBox.setChecked(false);
                }else{
                    payMethod=0;
                }

                break;
            case R.id.addpay_radio_shuaka:
                if (cardBox.isChecked()){
                    payMethod=2;
                    cashBox.setChecked(false);
                    wechatBox.setChecked(false);
                    alipayBox.setChecked(false);
                    otherBox.setChecked(false);
                }else{
                    payMethod=0;
                }

                break;
            case R.id.addpay_radio_weichat:
                if (wechatBox.isChecked()){
                    payMethod=3;
                    cardBox.setChecked(false);
                    cashBox.setChecked(false);
                    alipayBox.setChecked(false);
                    otherBox.setChecked(false);
                }else{
                    payMethod=0;
                }

                break;
            case R.id.addpay_radio_zhifubao:
                if (alipayBox.isChecked()){
                    payMethod=4;
                    cardBox.setChecked(false);
                    wechatBox.setChecked(false);
                    cashBox.setChecked(false);
                    otherBox.setChecked(false);
                }else{
                    payMethod=0;
                }

                break;
            case R.id.addpay_radio_other:
                if (otherBox.isChecked()){
                    payMethod=5;
                    cardBox.setChecked(false);
                    wechatBox.setChecked(false);
                    alipayBox.setChecked(false);
                    cashBox.setChecked(false);
                }else{
                    payMethod=0;
                }

                break;
        }
    }

    /**
     * super.onCreate (CommonActivity) loads preferences and apiurl, which submitPayment uses
     * later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pay);
        // The extra is read through get() and toString(), so an int or a numeric String both work;
        // a non-numeric value makes parseInt throw NumberFormatException.
        Object userIdExtra = getIntent().getExtras() == null ? null : getIntent().getExtras().get("user_id");
        userId = userIdExtra == null ? 0 : Integer.parseInt(userIdExtra.toString());
        storeName=getIntent().getStringExtra("store_name");
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the clock so that no further ticks reach clockHandler after the screen is gone.
        if (refreshTimer!=null){
            refreshTimer.cancel();
        }
    }
}
