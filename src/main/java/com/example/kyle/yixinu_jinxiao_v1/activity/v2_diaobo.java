/*
 * Shows the bundled diaobo.html page in a DSBridge WebView and answers its getconfig call with
 * session values read from preferences in onCreate. After each page load it calls the page's
 * "initpage" handler with apiurl. Back walks the WebView history first, and the database opened in
 * onCreate is closed in onDestroy.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

public class v2_diaobo extends CommonActivity {

    String lat, lng, mchid, token, clerkId;
    int deliveryWarehouse;
    DWebView webView;
    Context context;
    SQLiteDatabase database;
    String key;

    /**
     * Replies with the fields copied in onCreate. Unlike v2_common_web, it sends no role, jsonp or
     * search flags.
     */
    public class DiaoboJsBridge {
        @JavascriptInterface
        public void getconfig(final JSONObject param, CompletionHandler handler) throws JSONException {
            JSONObject jo = new JSONObject();
            jo.put("apiurl", apiurl);
            jo.put("mchid", mchid);
            jo.put("key", key);
            jo.put("token", token);
            jo.put("clerk_id", clerkId);
            jo.put("lat", lat);
            jo.put("lng", lng);
            // Sent as a JSON number, defaulting to 0 when no warehouse is stored.
            jo.put("delivery_ware", deliveryWarehouse);
            handler.complete(jo.toString());
        }
    }


    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_diaobo);

        context = this;//获取当前对象
        // Opened writable here and closed in onDestroy.
        database = new DatabaseHelper(context).getWritableDatabase();

        deliveryWarehouse = preferences.getInt("delivery_warehouse", 0);
        lat = getSharedPreferences("customer", MODE_PRIVATE).getString("lat", "0");
        lng = getSharedPreferences("customer", MODE_PRIVATE).getString("lng", "0");
        clerkId = Integer.toString(preferences.getInt("clerk_id", 0));
        mchid = preferences.getString("mchid", "0");
        token = preferences.getString("token", "0");
        key = getkey();

        webView = (DWebView) findViewById(R.id.webview);
        // The bridge is registered before the page is loaded, so calls from the first page find
        // it.
        webView.setJavascriptInterface(new DiaoboJsBridge());
        webView.loadUrl("file:///android_asset/diaobo.html");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Runs after every finished load, passing apiurl to the page; the return value is
                // ignored.
                webView.callHandler("initpage", new Object[]{apiurl}, new OnReturnValue() {
                    @Override
                    public void onValue(String s) {

                    }
                });
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        database.close();
    }
}
