/*
 * Hosts a DSBridge WebView that shows one of several bundled or remote pages, chosen by the
 * "show_page" intent extra, and lets that page's JavaScript call native code. onCreate runs
 * initData right after setContentView. initData copies the session values (merchant, clerk, token,
 * key, imei, location, delivery warehouse) from preferences into fields and looks up the views.
 * Both the synchronous JavascriptInterface methods on the activity and the async CommonWebJsBridge
 * handlers read those fields. Bridge handlers load other asset pages into the same WebView, send a
 * payment request, print a receipt over Bluetooth, or open the scanner, whose result returns
 * through onActivityResult to the page's "tianjiatiaoma" handler.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.printer.PrinterResult;
import com.printer.BluetoothPrinter;
import com.printer.PrinterListener;
import com.printer.PrinterConstants;
import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.DatabaseHelper;
import com.example.kyle.yixinu_jinxiao_v1.utils.EscPosFormatter;
import com.example.kyle.yixinu_jinxiao_v1.utils.PrintBuffer;
import com.example.kyle.yixinu_jinxiao_v1.utils.ACache;
import com.example.kyle.yixinu_jinxiao_v1.zxing.CaptureActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

/**
 * Passed as the PrinterListener to each BluetoothPrinter that printpage creates.
 */
public class v2_common_web extends CommonActivity implements PrinterListener {

    /**
     * Filled once in initData and not re-read, so preference changes made while the activity is
     * open reach the page only after the activity is recreated.
     */
    String lat, lng, mchid, token, clerkId, clerkRole, showPage, key, imei;
    int deliveryWarehouse;
    DWebView webView;
    TextView titleView;
    TextView actionButton;
    /**
     * Non-null only while a page is loading; onProgressChanged uses the null check so that one
     * dialog at most is shown at a time.
     */
    public Dialog loadingDialog = null;
    public Context context;
    /**
     * Opened writable in initData and closed in onDestroy.
     */
    SQLiteDatabase database;
    /**
     * Disk cache, read in printpage for the "mallqrcode" bitmap.
     */
    private ACache settings;

    @Override
    public PrinterResult.Status parseResponse(Vector<Byte> data) {
        return null;
    }

    /**
     * Must run after setContentView, because the findViewById lookups return null before the
     * layout is inflated. Unset preferences fall back to "0" for location, merchant and token, and
     * to 0 for warehouse and clerk id.
     */
    public void initData() {
        settings = ACache.get(this);
        clerkRole = preferences.getString("clerk_role", "");

        showPage = getIntent().getStringExtra("show_page");


        context = this;//获取当前对象
        database = new DatabaseHelper(context).getWritableDatabase();
        deliveryWarehouse = preferences.getInt("delivery_warehouse", 0);
        lat = getSharedPreferences("customer", MODE_PRIVATE).getString("lat", "0");
        lng = getSharedPreferences("customer", MODE_PRIVATE).getString("lng", "0");
        // The clerk id is stored as an int and sent to the page as text, for example 42 becomes
        // "42".
        clerkId = Integer.toString(preferences.getInt("clerk_id", 0));
        mchid = preferences.getString("mchid", "0");
        token = preferences.getString("token", "0");
        key = getkey();

        titleView = (TextView) findViewById(R.id.textView33);
        actionButton = (TextView) findViewById(R.id.btnedit);

        webView = (DWebView) findViewById(R.id.webview);

        imei = getimei();
    }

    /**
     * Reachable from page script because onCreate registers the activity itself with
     * addJavascriptInterface. Returns the cached role, or an empty string if none was stored.
     */
    @JavascriptInterface
    public String get_clerk_role() {
        return clerkRole;
    }

    @JavascriptInterface
    public String get_date() {
        // Formats the current moment as zero-padded year-month-day hour:minute:second, in the
        // device's default time zone and locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        return formatter.format(curDate);
    }

    @JavascriptInterface
    public void buyvip() {
        webView.loadUrl("file:///android_asset/shanghushengji.html");
    }

    @JavascriptInterface
    public String get_date_ym() {
        // Six digits: a four-digit year followed by a two-digit month.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMM");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        return formatter.format(curDate);
    }

    @JavascriptInterface
    public void call(String tel) {
        // The page's string is parsed as given, so the scheme it carries decides which app handles
        // ACTION_VIEW. If no activity matches, startActivity throws ActivityNotFoundException.
        Uri uri = Uri.parse("" + tel);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @JavascriptInterface
    public String getcityname() {
        return getSharedPreferences("customer", MODE_PRIVATE).getString("city", "");
    }

    /**
     * Flattens the top-level keys of the JSON into a string map for makeSign. Numbers become their
     * text form (1.5 becomes "1.5"), and nested objects or arrays become their JSON text. If the
     * input does not parse, the exception is printed, the map stays empty, and makeSign still runs
     * on it.
     */
    @JavascriptInterface
    public String createSign(String s) {
        HashMap<String, String> mapp = new HashMap<String, String>();
        try {
            JSONObject jo = new JSONObject(s);
            Iterator iterator = jo.keys();
            String key = null;
            String value = null;
            while (iterator.hasNext()) {
                key = (String) iterator.next();
                value = jo.get(key).toString();
                mapp.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return makeSign(mapp);
    }

    @JavascriptInterface
    public String getLocationTime() {
        return getTime();
    }

    /**
     * Synchronous counterpart of the bridge's getconfig. It also carries imei, clerk_name and
     * clerk_mobile, and sends "search" as an empty string instead of "1".
     */
    @JavascriptInterface
    public String get_config() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("apiurl", apiurl);
        jo.put("mchid", mchid);
        jo.put("imei", imei);
        jo.put("key", key);
        jo.put("token", token);
        jo.put("clerk_id", clerkId);
        jo.put("clerk_name", preferences.getString("clerk_name", ""));
        jo.put("clerk_mobile", preferences.getString("clerk_mobile", ""));
        jo.put("lat", lat);
        jo.put("lng", lng);
        jo.put("clerk_role", clerkRole);
        // Put as a JSON number, not a string, unlike clerk_id.
        jo.put("delivery_ware", deliveryWarehouse);
        jo.put("jsonp", "1");
        jo.put("", "1");
        jo.put("search", "");
        return jo.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    final Bundle extras = data.getExtras();

                    // Posting to the main looper defers the callHandler call until after
                    // onActivityResult has returned.
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String result = extras.getString("result");
                            // Hands the scanned text to the page's "tianjiatiaoma" handler as its
                            // only argument.
                            webView.callHandler("tianjiatiaoma", new Object[]{result});
                        }
                    });

                }
                break;
        }
    }

    /**
     * DSBridge async handlers: each receives the page's JSON argument and replies through
     * handler.complete. jumppage, scanQrcode and select_address return without calling complete,
     * so the page gets no reply from them.
     */
    public class CommonWebJsBridge {
        @JavascriptInterface
        public void jumppay(final JSONObject param, CompletionHandler handler) throws JSONException {
            // getString throws JSONException when a key is absent, before anything is loaded.
            String level = param.getString("level");
            String type = param.getString("type");
            // level and type are concatenated as given into the query string of the cashier page.
            webView.loadUrl("file:///android_asset/shouyingtai.html?level=" + level + "&type=" + type);
            handler.complete("");
        }

        @JavascriptInterface
        public void startpay(final JSONObject param, CompletionHandler handler) throws JSONException {
            // Only the prepay id, package, nonce, timestamp and sign come from the page; the other
            // two fields are set here.
            PayReq request = new PayReq();
            request.appId = "";
            request.partnerId = "";
            request.prepayId = param.getString("prepayid");
            request.packageValue = param.getString("package");
            request.nonceStr = param.getString("noncestr");
            request.timeStamp = param.getString("timestamp");
            request.sign = param.getString("sign");
            // complete runs right after sendReq, so the reply to the page only means the request
            // was handed off, not that payment finished.
            wxapi.sendReq(request);

            handler.complete("");
        }

        @JavascriptInterface
        public void jumppage(final JSONObject param, CompletionHandler handler) throws JSONException {
            String page = param.getString("page");
            String p = param.getString("param");

            // One page value opens the native v2_xundianjilu activity with the param extra. Any
            // other value loads "<page>.html" from assets in this WebView, with param in the query
            // string.
            if (TextUtils.equals(page, "")) {
                startActivity(new Intent(v2_common_web.this, v2_xundianjilu.class).putExtra("param", p));
            } else {
                webView.loadUrl("file:///android_asset/" + page + ".html?param=" + p);
            }
        }

        /**
         * Replies with the session fields copied in initData. It sends "search" as "1" and leaves
         * out imei and the clerk name and mobile that get_config includes.
         */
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
            jo.put("clerk_role", clerkRole);
            jo.put("delivery_ware", deliveryWarehouse);
            jo.put("jsonp", "1");
            jo.put("", "1");
            jo.put("search", "1");
            handler.complete(jo.toString());
        }

        @JavascriptInterface
        public void printpage(final JSONObject param, CompletionHandler handler) throws JSONException {
            showToast("");
            BluetoothPrinter printer = new BluetoothPrinter();
            printer.setListener(v2_common_web.this);
            // A stored address of "0" (the default) means no printer is set up. The method then
            // returns without completing the handler.
            String target = preferences.getString("Bluetooth_address", "0");
            if (TextUtils.equals(target, "0")) {
                showToast("\u6ca1\u6709\u914d\u7f6e\u6253\u5370\u673a\uff01");
                return;
            }

            // When config_12 equals 1, a centred QR-code block is appended after the receipt
            // lines.
            final int config12 = preferences.getInt("config_12", 0);

            printer.connect(v2_common_web.this, target);
            // Blocks the bridge call's thread for 1400 ms after connect, before anything is sent
            // to the printer.
            SystemClock.sleep(1400);
            // Each element is a JSON array of 1, 2 or 3 strings describing one receipt line.
            // Arrays of any other length are skipped, and a non-array element makes getJSONArray
            // throw.
            final JSONArray content = param.getJSONArray("");

            PrintBuffer pb = new PrintBuffer();

            pb.writeText("");

            for (int i = 0; i < content.length(); i++) {
                JSONArray line = content.getJSONArray(i);
                // A single string is either a keyword that changes formatting or plain text. For
                // example, ["textjustcenter"] switches to centred alignment, while ["Thanks"] is
                // written as is, with no newline added.
                if (line.length() == 1) {
                    String op = line.getString(0);
                    if (TextUtils.equals(op, "textsizex2")) {//2×字体
                        pb.appendBytes(new byte[]{});
                    } else if (TextUtils.equals(op, "textjustcenter")) {//居中
                        pb.addJustification(PrinterConstants.Justification.CENTER);
                    } else if (TextUtils.equals(op, "enter")) {
                        pb.writeText("");
                    } else if (TextUtils.equals(op, "textsizex1")) {//普通字体
                        pb.appendBytes(new byte[]{});
                    } else if (TextUtils.equals(op, "textjustleft")) {//居左
                        pb.addJustification(PrinterConstants.Justification.LEFT);
                    } else if (TextUtils.equals(op, "line")) {//分割线
                        pb.writeText("");
                    } else if (TextUtils.equals(op, "textboldon")) {//加粗
                        pb.addDoubleStrike(PrinterConstants.DoubleStrikeMode.ON);
                    } else if (TextUtils.equals(op, "textboldoff")) {//不加粗
                        pb.addDoubleStrike(PrinterConstants.DoubleStrikeMode.OFF);
                    } else {
                        pb.writeText(op);
                    }
                } else if (line.length() == 2) {
                    // Two strings share one row, with the newline appended to the right-hand text.
                    // For example, ["Total","12.00"] calls formatLeftRight("Total", "12.00\n").
                    String text = EscPosFormatter.formatLeftRight(line.getString(0), line.getString(1) + "\n");
                    pb.writeText(text);
                } else if (line.length() == 3) {
                    // Three strings form a three-column row, again with the newline appended to
                    // the last column.
                    String text = EscPosFormatter.formatThreeColumns(line.getString(0), line.getString(1), line.getString(2) + "\n");
                    pb.writeText(text);
                }
            }

            if (config12 == 1) {
                pb.writeText("");
                pb.writeText("");
                pb.addJustification(PrinterConstants.Justification.CENTER);
                pb.writeText("");
                pb.writeText("");
                pb.addBitmap(settings.getAsBitmap("mallqrcode"));
            }


            pb.writeText("");
            pb.writeText("");
            pb.writeText("");


            // Only a FAILED status shows a toast. The handler is completed whatever the print
            // result.
            if (printer.print(pb.getBytes()) == PrinterResult.Status.FAILED) {
                showToast("");
            }


            handler.complete("");
        }

        @JavascriptInterface
        public void orderinfo(final JSONObject param, CompletionHandler handler) throws JSONException {
            // getString throws when the key is absent, so neither loadUrl nor complete runs.
            String orderid = param.getString("");
            webView.loadUrl("file:///android_asset/orderinfo.html?id=" + orderid);
            handler.complete("");
        }

        @JavascriptInterface
        public void scanQrcode(final JSONObject param, CompletionHandler handler) {
            // Without camera permission it only requests it, with request code 1, and does not
            // open the scanner. The scanner starts only on a later call, made after permission is
            // granted.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                Intent intent = new Intent(v2_common_web.this, CaptureActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 routes the scan result to onActivityResult.
                startActivityForResult(intent, 1);
            }
        }

        @JavascriptInterface
        public void select_address(final JSONObject param, CompletionHandler handler) throws JSONException {
            // Merges the chosen address and coordinates into the stored customer draft, keeping
            // its other keys. An empty or absent draft starts from a new object.
            String edit_customer_info = preferences.getString("edit_customer_info", "");

            JSONObject edit_customer_json;
            if (TextUtils.isEmpty(edit_customer_info)) {
                edit_customer_json = new JSONObject();
            } else {
                // A stored value that is not valid JSON throws here, and nothing is saved.
                edit_customer_json = new JSONObject(edit_customer_info);

            }

            // All six keys must be present in param. Any missing one throws before the draft is
            // written.
            edit_customer_json.put("province", param.getString("province"));
            edit_customer_json.put("city", param.getString("city"));
            edit_customer_json.put("district", param.getString("district"));
            edit_customer_json.put("address", param.getString("address"));
            edit_customer_json.put("lat", param.getString("lat"));
            edit_customer_json.put("lng", param.getString("lng"));

            SharedPreferences.Editor spe = preferences.edit();
            spe.putString("edit_customer_info", edit_customer_json.toString());
            // commit writes synchronously, so AddCustomerActivity started next reads the updated
            // draft.
            spe.commit();

            startActivity(new Intent(v2_common_web.this, AddCustomerActivity.class));
            // Finishing this activity keeps the address picker out of the back stack, so Back from
            // AddCustomerActivity does not return to it.
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        // Walks back through pages loaded in this WebView before leaving the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * The menu action depends on showPage, and the first matching comparison wins. Pages with no
     * match only show a toast.
     */
    public void onClickMenuAct(View view) {

        if (TextUtils.equals(showPage, "shangpingguanli")) {
            webView.loadUrl("file:///android_asset/shangpingtianjia.html");
        } else if (TextUtils.equals(showPage, "")) {
            webView.loadUrl("file:///android_asset/yewuyuanTianjia.html");
        } else if (TextUtils.equals(showPage, "shoukuan")) {
            webView.loadUrl("file:///android_asset/shoukuan.html");
        } else if (TextUtils.equals(showPage, "")) {
            startActivity(new Intent(v2_common_web.this, AddCustomerActivity.class));
        } else if (TextUtils.equals(showPage, "kucunpandian")) {
            // Two-item chooser: index 0 loads pandianliushui.html and index 1 loads
            // kucunpandian.html.
            new AlertDialog.Builder(context)
                    .setItems(new String[]{"", ""}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                webView.loadUrl("file:///android_asset/pandianliushui.html");
                            }
                            if (which == 1) {
                                webView.loadUrl("file:///android_asset/kucunpandian.html");
                            }
                        }
                    }).create().show();
        } else if (TextUtils.equals(showPage, "")) {
            webView.loadUrl("file:///android_asset/yijianfankuiTianjia.html");
        } else if (TextUtils.equals(showPage, "order")) {
            webView.loadUrl("file:///android_asset/xiaoshoutongji.html");
        } else {
            showToast("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_common);
        initData();


        webView.setWebChromeClient(new WebChromeClient() {//监控webview的加载进度
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // The dialog is shown for progress from 1 to 98 and dismissed at 0 or at 99 and
                // above. For example, 50 shows it once, and later calls at 70 skip because it is
                // non-null. 100 then dismisses it and resets it to null, so the next load can show
                // a new one.
                if (newProgress >= 1 && newProgress < 99) {
                    //显示加载动画
                    if (loadingDialog == null) {
                        loadingDialog = createLoadingDialog(v2_common_web.this);
                        loadingDialog.show();
                    }
                } else {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    //隐藏加载动画
                }
            }
        });


        // setJavascriptInterface registers the async DSBridge handlers. addJavascriptInterface
        // exposes this activity's own @JavascriptInterface methods to page script.
        webView.setJavascriptInterface(new CommonWebJsBridge());
        webView.addJavascriptInterface(this, "");
        // A null or empty showPage loads the default asset page, and "help", "help_msg" and
        // "about" load remote pages.
        if (TextUtils.isEmpty(showPage)) {
            webView.loadUrl("file:///android_asset/v2_common_web.html");
        } else if (TextUtils.equals(showPage, "help")) {
            webView.loadUrl("https://api.mch.vendor.example/getcontent/help/");
        } else if (TextUtils.equals(showPage, "help_msg")) {
            webView.loadUrl("https://api.mch.vendor.example/getcontent/help/?search=%E5%AE%98%E6%96%B9%E5%85%AC%E5%91%8A");
        } else if (TextUtils.equals(showPage, "about")) {
            webView.loadUrl("https://api.mch.vendor.example/getcontent/about/");
        } else if (TextUtils.equals(showPage, "select_address_addcus")) {
            webView.loadUrl("file:///android_asset/select_address.html?param=addcus");

        } else {
            webView.loadUrl("file:///android_asset/" + showPage + ".html");
        }

        //根据页面设置操作按钮文字
        if (TextUtils.equals(showPage, "shangpingguanli")
                || TextUtils.equals(showPage, "")
                || TextUtils.equals(showPage, "")
                || TextUtils.equals(showPage, "shoukuan")
                || TextUtils.equals(showPage, "")) {
            // Sets the action button's label for pages that have a menu action in onClickMenuAct.
            actionButton.setText("");
        } else if (TextUtils.equals(showPage, "order")) {
            actionButton.setText("");
        }


        // Installed after loadUrl. WebView callbacks arrive on the main thread only after onCreate
        // returns, so this client still sees the first page.
        webView.setWebViewClient(new WebViewClient() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // URLs with the checked prefix go to an external app through ACTION_VIEW, and
                // returning true keeps the WebView from loading them. All other URLs get the
                // default handling.
                String url = request.getUrl().toString();
                boolean read = false;
                if (url.startsWith("")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    read = true;

                } else {
                    read = super.shouldOverrideUrlLoading(view, request);
                }
                return read;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                String title = webView.getTitle();
                // A title matching "^.+?\.html$" is not shown. For example, "shoukuan.html" is
                // skipped and the bar keeps its previous text, while "Orders" replaces it.
                if (!Pattern.matches("^.+?\\.html$", title)) {//关键字:非.html的标题
                    titleView.setText(title);
                }
                // Runs after every finished load, including back navigation, so each page receives
                // apiurl through its "initpage" handler. The return value is ignored.
                webView.callHandler("initpage", new Object[]{apiurl}, new OnReturnValue() {
                    @Override
                    public void onValue(String s) {

                    }
                });
            }


            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This callback also fires for failed sub-resources, so any failing request whose
                // URL contains the checked text swaps the WebView for the errorinfo view.
                super.onReceivedError(view, request, error);

                String url = request.getUrl().toString();
                if (url.indexOf("") != -1) {
                    TextView errorTv = (TextView) findViewById(R.id.errorinfo);
                    webView.setVisibility(View.GONE);
                    actionButton.setText("...");
                    titleView.setText("");
                    errorTv.setVisibility(View.VISIBLE);
                }
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in initData.
        database.close();
    }
}
