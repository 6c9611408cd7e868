/*
 * Shows the orders list from the local order.html in a DWebView, with native settings loaded in
 * onCreate before the bridge is registered. OrderJsBridge lets the page open an order's detail
 * page in the same web view and fetch the merchant config. The "initpage" handler is called with
 * apiurl after every page load. Links behave as in the other web screens: bundled assets stay in
 * the web view and everything else goes to the system. The menu button opens v2_common_web with
 * show_page set to xiaoshoutongji.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.DWebView;
import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.OnReturnValue;

public class v2_orders extends CommonActivity {

    Context appContext;
    SQLiteDatabase database;

    int deliveryWarehouse; // 配送仓库id
    String mchId;          // 商户id
    String key;            // 商户秘钥
    String longitude;      // 当前经度
    String latitude;       // 当前纬度
    String clerkId;        // 店员id
    String token;          // token

    TextView  titleView;

    TextView editButton;
    DWebView webView;      // 自定义webview 组件


    /**
     * js 呼叫 class
     */
    public class OrderJsBridge {

        @JavascriptInterface
        public void orderinfo(JSONObject para, CompletionHandler callback) throws JSONException {

            // getString throws JSONException when id is missing, so nothing is loaded and the
            // callback is not completed.
            String id = para.getString("id");
            String url  = "file:///android_asset/orderinfo.html?id="+id;
            webView.loadUrl(url);
            webView.callHandler("initpage", null);
            callback.complete("ok");
        }

        /**
         * Returns seven values like the customer screen's getconfig, plus delivery_ware as an int.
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
            jo.put("delivery_ware", deliveryWarehouse);
            callback.complete(jo.toString());
        }
    }

    /**
     * 菜单按钮点击事件，打开销售统计页面
     */
    public void onClickMenuAct(View v)
    {
            Intent intent = new Intent(this, v2_common_web.class);
            // The target screen reads this show_page extra to decide which page to display.
            intent.putExtra("show_page", "xiaoshoutongji");
            startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_orders);

        appContext = this;
        // Opened here and closed in onDestroy.
        database = new DatabaseHelper(appContext).getWritableDatabase();
        deliveryWarehouse = preferences.getInt("delivery_warehouse", 0); // 配送仓库id
        latitude = getSharedPreferences("customer", MODE_PRIVATE).getString("lat", "0");    // 纬度
        longitude = getSharedPreferences("customer", MODE_PRIVATE).getString("lng", "0");    // 经度
        // Missing values fall back to "0" text, and the clerk id int is converted the same way.
        clerkId = Integer.toString(preferences.getInt("clerk_id", 0));            // 店员id
        mchId = preferences.getString("mchid", "0");                                 // 商户id
        token = preferences.getString("token", "0");                               // token
        key   = getkey(); // 商户密钥

        titleView = (TextView)findViewById(R.id.textView33);
        editButton = (TextView)findViewById(R.id.btnedit);
        // Relabels the shared header button for this screen.
        editButton.setText("\u9500\u552e\u6982\u51b5");

        webView =  (DWebView)findViewById(R.id.webview);

        // Only the dsbridge channel is registered here, so this screen exposes no plain "yixinu"
        // interface.
        webView.setJavascriptInterface(new OrderJsBridge());

        webView.loadUrl("file:///android_asset/order.html");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // Runs after every finished load, including detail pages opened by orderinfo, so
                // each page receives apiurl.
                webView.callHandler("initpage", new Object[]{apiurl},new OnReturnValue() {
                    @Override
                    public void onValue(String s) {

                    }
                });
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return openExternalLink(request.getUrl().toString());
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
        // Same rule as the customer screen: only asset URLs without ".." stay in the web view.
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
            e.printStackTrace();
        }
        // Returns true even when no app handled the link, so the web view never loads a non-asset
        // URL itself.
        return true;
    }


    @Override
    /**
     * Event for click back btn
     */
    public void onBackPressed() {
        // Walks back through the page history, for example from a detail page to the list, before
        // leaving the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the database opened in onCreate.
        database.close();
    }
}
