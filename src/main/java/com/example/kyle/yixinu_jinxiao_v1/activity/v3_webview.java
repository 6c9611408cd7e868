/*
 * Shows HTML from resolvePage in a DWebView using the asset folder as its base URL. It shows a
 * loading dialog while pages load, copies the page title to the header, and swaps to an error view
 * when a main-frame load fails. Page script reaches JsBridge for config, a jump to payment and a
 * WeChat PayReq. The payment jump runs in steps: jumppay posts message 2, the handler queues a
 * receive_parameters script and reloads through resolvePage("shouyingtai"), and onPageFinished
 * runs the queued script once and then calls initpage.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

public class v3_webview extends CommonActivity {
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
    TextView titleView;
    TextView editButton;

    public Dialog loadingDialog = null;
    public String pendingScript = null; // 可执行js字符串

    /** 扩展该方法，定义特殊页面的内容 **/
    String showPage;
    /**
     * Sets showPage from the "show_page" intent extra, replaced by pageKeyword when that is
     * non-empty. resolvePage("shouyingtai") makes showPage "shouyingtai", while resolvePage("")
     * keeps the extra. As written, it returns "" for every keyword; onClickMenuAct later reads
     * showPage.
     */
    public String resolvePage(String pageKeyword){
        showPage = this.getIntent().getStringExtra("show_page");
        if(!pageKeyword.isEmpty()){
            showPage = pageKeyword;
        }
        switch (showPage){
            case "":{
                break;
            }
        }
        return "";
    }

    /** 读取配置 **/
    public void loadPreferences(){
        /** 读取配置 **/
        clerkRole = preferences.getString("clerk_role","");
        deliveryWarehouse = preferences.getInt("delivery_warehouse", 0);
        latitude = getSharedPreferences("customer", MODE_PRIVATE).getString("lat", "0");
        longitude = getSharedPreferences("customer", MODE_PRIVATE).getString("lng", "0");
        clerkId = Integer.toString(preferences.getInt("clerk_id", 0));
        merchantId = preferences.getString("mchid", "0");
        token = preferences.getString("token", "0");
        apiKey = getkey();

        /** 读取布局 **/
        titleView = (TextView) findViewById(R.id.textView33);
        editButton = (TextView) findViewById(R.id.btnedit);
    }

    /**
     * Created with the activity on the main thread, so JsBridge calls, which arrive off the UI
     * thread, post here to touch the WebView.
     */
    final android.os.Handler handler = new android.os.Handler(){
        public void handleMessage(Message msg){
            String js = null;
            switch (msg.what){
                case 2:{
                    try{
                        JSONObject order = (JSONObject) msg.obj;
                        String orderNumKey = order.getString("level");
                        String orderTotal = order.getString("type");
                        // JSONObject.quote makes both values valid JS string literals, e.g. level
                        // "3", type "pay" gives window.receive_parameters("3","pay").
                        js = "window.receive_parameters("+JSONObject.quote(orderNumKey)+","+JSONObject.quote(orderTotal)+")";
                        // Held until the new page finishes loading, because running it now would
                        // hit the page being replaced.
                        pendingScript = js;
                        /** 其他结果 **/
                        webView.loadDataWithBaseURL("file:///android_asset/", resolvePage("shouyingtai"), "text/html", "UTF-8", null);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    };

    public void onClickMenuAct(View view) {
        // Any non-empty showPage shows the "备用菜单" alert; "" does nothing.
        switch (showPage){
            case "":{
                break;
            }
            default:{
                alert(context,"备用菜单");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_v3_webview);

        context = this;

        /** 读取配置 **/
        loadPreferences();

        /** 读取web组件 **/
        webView = findViewById(R.id.webview);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // The dialog is created at most once while progress is 1 to 98 and dismissed at
                // 100. The null check stops repeated progress events from stacking dialogs.
                if(newProgress>=1 && newProgress<99){
                    if(loadingDialog == null){
                        loadingDialog = createLoadingDialog(v3_webview.this);
                        loadingDialog.show();
                    }
                }
                if(newProgress == 100 && loadingDialog != null){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
        // Exposes JsBridge's annotated methods through dsbridge. Each method receives a
        // CompletionHandler for its reply to the page.
        webView.setJavascriptInterface(new JsBridge());

        /** 定义首页 **/
        webView.loadDataWithBaseURL("file:///android_asset/", resolvePage(""), "text/html", "UTF-8", null);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                /** 标题不是html文件名时才显示 **/
                String title = webView.getTitle();
                // Titles shaped like an .html file name, e.g. "index.html", are skipped; "Orders"
                // would be shown.
                Pattern pattern = Pattern.compile("^.+?\\.html$");
                Matcher matcher = pattern.matcher(title);
                if(!matcher.matches()){
                    titleView.setText(title);
                }

                // Runs the queued script once and clears it so later page loads do not repeat it.
                if(!TextUtils.isEmpty(pendingScript)){
                    webView.evaluateJavascript(pendingScript);
                    pendingScript = null;
                }

                // 初始化页面
                webView.callHandler("initpage", new Object[]{apiurl}, new OnReturnValue() {
                    @Override
                    public void onValue(String value) {
                    }
                });
            }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            super.onReceivedError(view, request, error);
            // Failed subresources are ignored; only a main-frame failure hides the WebView and
            // shows the error text.
            if (!request.isForMainFrame()) {
                return;
            }

            /** 网络异常 **/
            TextView tipView = (TextView) findViewById(R.id.errorinfo);
            webView.setVisibility(View.GONE);
            editButton.setText("...");
            titleView.setText("ERROR");
            tipView.setVisibility(View.VISIBLE);
        }
    });
    }

    public class JsBridge {

        // 获取配置
        @JavascriptInterface
        public void getconfig(JSONObject data, CompletionHandler handler) throws JSONException{
            JSONObject config = new JSONObject();

            config.put("apiurl", apiurl);
            config.put("mchid", merchantId);
            config.put("key", apiKey);
            config.put("token", token);
            config.put("clerk_id", clerkId);

            config.put("lat", latitude);
            config.put("lng", longitude);
            config.put("clerk_role", clerkRole);
            config.put("delivery_ware", deliveryWarehouse);

            handler.complete(config.toString());
        }

        /**
         * 跳转到支付界面
         * @param handler
         */
        @JavascriptInterface
        public void jumppay(JSONObject data, CompletionHandler handler) {
            // Posts the page's JSON to the handler and replies "ok" at once, before the reload has
            // happened.
            Message message = new Message();
            message.what = 2;
            message.obj = data;
            v3_webview.this.handler.sendMessage(message);
            handler.complete("ok");
        }

        /**
         * 启动支付
         * @param payPack
         * @param handler
         * @throws JSONException
         */
        @JavascriptInterface
        public void startpay(JSONObject payPack, CompletionHandler handler) throws JSONException{
            // 启动微信支付
            PayReq req = new PayReq();
            req.appId = "YOUR_WECHAT_APP_ID";
            req.partnerId = "YOUR_WECHAT_PARTNER_ID";
            req.prepayId  = payPack.getString("prepayid");
            req.packageValue = payPack.getString("package");
            req.nonceStr = payPack.getString("noncestr");
            req.timeStamp = payPack.getString("timestamp");
            req.sign = payPack.getString("sign");
            // wxapi is inherited; the reply "ok" only means the request was handed over, not that
            // payment finished.
            wxapi.sendReq(req);
            handler.complete("ok");
        }
    }
}
