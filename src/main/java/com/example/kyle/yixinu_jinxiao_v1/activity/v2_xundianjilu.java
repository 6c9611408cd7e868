/*
 * Hosts the asset page xundianjilu.html in a DWebView and exposes this activity to its JavaScript
 * as "yixinu", offering request signing, the current time and a config object. onCreate reads
 * clerk, merchant and location values once, then loads the page with the intent's "param" extra in
 * the query string. After every finished page load, it calls the page's "initpage" handler with
 * apiurl. The back key first steps back through the web history.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.kyle.yixinu_jinxiao_v1.R;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

public class v2_xundianjilu extends CommonActivity {
    DWebView webView;
    Context context;
    String apiKey;
    String merchantId;
    String token;
    String clerkId;
    String clerkRole;
    String latitude;
    String longitude;
    int deliveryWarehouse;

    @JavascriptInterface
    public String createSign(String param){
        HashMap mapData = new HashMap();
        try {
            JSONObject dataObj = new JSONObject(param);
            Iterator iterator = dataObj.keys();
            while(iterator.hasNext()){
                String key = (String)iterator.next();
                mapData.put(key,dataObj.get(key).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String sign = makeSign(mapData);

        return sign;
    }

    @JavascriptInterface
    public String getLocationTime(){
        return getTime();
    }

    @JavascriptInterface
    public String get_config() throws JSONException {
        JSONObject config = new JSONObject();

        config.put("apiurl", apiurl);
        config.put("mchid", merchantId);
        config.put("key", apiKey);
        config.put("token", token);
        config.put("clerk_id", clerkId);

        config.put("clerk_name", preferences.getString("clerk_name",""));
        config.put("clerk_mobile", preferences.getString("clerk_mobile",""));

        config.put("lat", latitude);
        config.put("lng", longitude);
        config.put("clerk_role", clerkRole);
        config.put("delivery_ware", deliveryWarehouse);

        config.put("jsonp","1");
        config.put("p","1");
        config.put("search","");

        return config.toString();
    }

    @Override
    public void onBackPressed() {
        // Steps back through pages inside the WebView before leaving the activity.
        if(webView.canGoBack()){
            webView.goBack();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_v2_xundianjilu);

        context = this;

        /** 读取配置 **/
        clerkRole = preferences.getString("clerk_role","");
        deliveryWarehouse = preferences.getInt("delivery_warehouse", 0);
        // Latitude and longitude come from the separate "customer" preferences file and default to
        // "0".
        latitude = getSharedPreferences("customer", MODE_PRIVATE).getString("lat", "0");
        longitude = getSharedPreferences("customer", MODE_PRIVATE).getString("lng", "0");
        // clerk_id is stored as an int and exposed as a string, "0" when absent.
        clerkId = Integer.toString(preferences.getInt("clerk_id", 0));
        merchantId = preferences.getString("mchid", "0");
        token = preferences.getString("token", "0");
        apiKey = getkey();

        /** 读取web组件 **/
        webView = findViewById(R.id.webview);
        // Only methods marked @JavascriptInterface are reachable from page script under the name
        // "yixinu".
        webView.addJavascriptInterface(this, "yixinu");

        /** 读取注入参数 **/
        Intent intent = getIntent();
        String params = intent.getStringExtra("param");

        // The extra is concatenated without encoding; a missing extra becomes the text "null".
        webView.loadUrl("file:///android_asset/xundianjilu.html?param="+params);
        // onPageFinished runs for every completed navigation, so initpage is called again on each
        // page; its return value is ignored.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 初始化页面
                webView.callHandler("initpage", new Object[]{apiurl}, new OnReturnValue() {
                    @Override
                    public void onValue(String value) {
                    }
                });
            }
        });
    }
}
