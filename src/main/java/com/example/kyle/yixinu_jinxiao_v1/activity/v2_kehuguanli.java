/*
 * Hosts the local page kehuguanli.html in a DWebView and gives it access to native data and
 * actions. initFields loads merchant and clerk settings from preferences, plus lat/lng from the
 * separate "customer" preferences, and binds the views. It runs before either bridge is
 * registered, because both bridges read those fields. Two JavaScript channels are exposed:
 * JsBridge through dsbridge's setJavascriptInterface with CompletionHandler callbacks, and the
 * activity itself added as "yixinu" for synchronous calls. When a page finishes loading, the
 * "initpage" handler is called with apiurl. Links to bundled assets stay in the web view and all
 * other links go to the system. The edit paths pass customer data to AddCustomerActivity through
 * the "edit_customer_info" preference.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.DWebView;
import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.OnReturnValue;

public class v2_kehuguanli extends CommonActivity {

    Context appContext;
    SQLiteDatabase database;

    int deliveryWarehouse;          // 配送仓库id
    String mchId;                  // 商户id
    String key;                      // 商户秘钥
    String longitude;                // 当前经度
    String latitude;                  // 当前纬度
    String clerkId;                   // 店员id
    String token;                  // token
    String clerkRole;              // 员工岗位
    String showPage;               // 要显示的页面

    TextView titleView;

    TextView editButton;
    DWebView webView;

    /**
     * Non-null exactly while a loading dialog is showing. onProgressChanged creates it and clears
     * it, which avoids showing it twice.
     */
    public Dialog loadingDialog = null;

    public void initFields()
    {
        // Defaults to an empty string when no role is stored. get_clerk_role and get_config return
        // this value.
        clerkRole = preferences.getString("clerk_role",""); //店员岗位
        showPage = getIntent().getStringExtra("show_page");
        appContext = this;
        database = new DatabaseHelper(appContext).getWritableDatabase();
        deliveryWarehouse = preferences.getInt("delivery_warehouse", 0); // 配送仓库id
        // Latitude and longitude come from the "customer" preferences file and default to "0" when
        // not set.
        latitude = getSharedPreferences("customer", MODE_PRIVATE).getString("lat", "0");    // 纬度
        longitude = getSharedPreferences("customer", MODE_PRIVATE).getString("lng", "0");    // 经度
        // Stored as an int and converted to text, so a missing id becomes "0".
        clerkId = Integer.toString(preferences.getInt("clerk_id", 0));            // 店员id
        mchId = preferences.getString("mchid", "0");                                 // 商户id
        token = preferences.getString("token", "0");                               // token
        key = getkey();

        titleView = (TextView)findViewById(R.id.textView33);

        editButton = (TextView)findViewById(R.id.btnedit);
        webView =  (DWebView)findViewById(R.id.webview);
    }

    /**
     * js 呼叫 class kehuguanli
     */

    public class JsBridge {

        /**
         * Stores the page-supplied customer JSON as text under edit_customer_info, then opens
         * AddCustomerActivity, where it can be read back.
         */
        @JavascriptInterface
        public void edit(JSONObject para, CompletionHandler callback)
        {


            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("edit_customer_info", para.toString());
            edit.commit();

            startActivity(new Intent(v2_kehuguanli.this, AddCustomerActivity.class));
        }

        /**
         * Returns seven config values to the page as a JSON string through the dsbridge callback.
         */
        @JavascriptInterface
        public void getconfig(JSONObject json_obj, CompletionHandler callback) throws JSONException
        {
            JSONObject jo = new JSONObject();
            jo.put("apiurl", apiurl);
            jo.put("mchid", mchId);
            jo.put("key", key);
            jo.put("token", token);
            jo.put("clerk_id", clerkId);
            jo.put("lat", latitude);
            jo.put("lng", longitude);
            callback.complete(jo.toString());
        }
    }


    @JavascriptInterface
    public String get_date()
    {
        // Formats the current time as yyyy-MM-dd HH:mm:ss in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        return date;
    }

    @JavascriptInterface
    public String get_date_ym()
    {
        // Returns only the year and month as six digits in yyyyMM form.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMM");
        String date = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        return date;
    }

    /**
     * Returns everything getconfig does, plus the clerk's name, mobile and role, the delivery
     * warehouse and three fixed values: jsonp, p and search.
     */
    @JavascriptInterface
    public String get_config() throws JSONException
    {
        JSONObject json_object = new JSONObject();
        json_object.put("apiurl", apiurl);
        json_object.put("mchid", mchId);
        json_object.put("key", key);
        json_object.put("token", token);
        json_object.put("clerk_id", clerkId);
        json_object.put("clerk_name",preferences.getString("clerk_name",""));
        json_object.put("clerk_mobile",preferences.getString("clerk_mobile",""));
        json_object.put("lat", latitude);
        json_object.put("lng", longitude);
        json_object.put("clerk_role", clerkRole);
        json_object.put("delivery_ware", deliveryWarehouse);
        json_object.put("jsonp", "1");
        json_object.put("p", "1");
        json_object.put("search", "\u6211\u7684\u6d4b\u8bd5");

        return json_object.toString();
    }

    @JavascriptInterface
    public String get_clerk_role()
    {
        return clerkRole;
    }

    /**
     * 拨打用户电话
     * @param mobile 电话号码
     */
    @JavascriptInterface
    public void call(String mobile)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel://"+mobile));
        startActivity(intent);
    }

    /**
     * 得到签名后的参数
     * @param pr  数据源
     */
    @JavascriptInterface
    public String createSign(String pr)
    {
        // Copies each top-level key of the page's JSON into a flat string map. For example,
        // {"a":1,"b":"x"} becomes a→"1" and b→"x", and nested objects become their JSON text.
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        try
        {
            JSONObject json= new JSONObject(pr);
            Iterator<String> key_it = json.keys();
            while(key_it.hasNext())
            {
                String key = key_it.next();
                paramsMap.put(key, json.get(key).toString());
            }
        }
        catch (JSONException e)
        {
            // On malformed JSON the map keeps any keys read so far, possibly none, and makeSign is
            // still called on it.
            e.printStackTrace();
        }

        return makeSign(paramsMap);
    }

    @JavascriptInterface
    public  String getLocationTime()
    {
      return  getTime();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_kehuguanli);

        //初始化应用
        initFields();

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // Shows the dialog only while progress is between 1 and 98. For example, 50
                // creates it once, and 100 or 0 dismisses it.
                if (newProgress < 1 || newProgress >=99)
                {
                    if (loadingDialog != null)
                    {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                }
                else
                {
                    if(loadingDialog == null)
                    {
                        loadingDialog = createLoadingDialog(v2_kehuguanli.this);
                        loadingDialog.show();
                    }
                }

            }
        });

        // dsbridge handles JsBridge, while the plain WebView interface exposes this activity's
        // @JavascriptInterface methods under the name "yixinu".
        webView.setJavascriptInterface(new JsBridge());
        webView.addJavascriptInterface(this,"yixinu");

        webView.loadUrl("file:///android_asset/kehuguanli.html");

        webView.setWebViewClient(new WebViewClient(){
            /**
             * 页面加载完毕触发
             * @param view
             * @param url
             */
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                // Sends apiurl to the page's initpage handler after each load and ignores the
                // returned value.
                webView.callHandler("initpage", new Object[]{apiurl}, new OnReturnValue() {
                    @Override
                    public void onValue(String s) { }
                });
            }

            /* tel: 及其他外部链接交给系统应用处理，本地页面留在 webview 中 */
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                String url = request.getUrl().toString();// 获取请求url

                return openExternalLink(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openExternalLink(url);
            }
        });

    }

    /**
     * 本地页面留在 webview 中打开，其他链接交给系统应用处理
     * @param url 请求的url
     * @return 已交给系统应用处理时返回 true
     */
    private boolean openExternalLink(String url)
    {
        Uri uri = Uri.parse(url);
        if ("file".equals(uri.getScheme()) && url.startsWith("file:///android_asset/") && !url.contains(".."))
        {
            return false;
        }
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        catch (ActivityNotFoundException e)
        {
            // If no app can open the link, it is logged and the method still returns true, so the
            // web view does not load it either.
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Goes back through the page history first. When none is left, it opens HomeActivity and
        // finishes this screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
            super.onBackPressed();
        }
    }

    public void onClick_btnedit(View view)
    {
        // Clears the data JsBridge.edit stores, so AddCustomerActivity opens without a customer to
        // edit.
        preferences.edit().remove("edit_customer_info").commit();
        startActivity(new Intent(this, AddCustomerActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in initFields.
        database.close();
    }
}
