/*
 * Hosts a DWebView that loads a local HTML order page, and gives that page's script native
 * functions in two ways: the activity's own @JavascriptInterface methods, and the OrderBridge
 * methods, which answer through a CompletionHandler. Orders live in a local SQLite database with
 * an `order` header table and an `orderGoods` line table; save, loadorder, openlist and delorder
 * read and write these tables. post and tijiao send order data to apiurl + "/app/create_order"
 * with a signature from makeSign, then pass the reply back on the UI thread. printpage turns a
 * JSON array of lines into a PrintBuffer and sends it to the Bluetooth printer whose address is
 * stored in preferences. onCreate fills every field the bridge reads, so no bridge call can work
 * before it has run.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.printer.BluetoothPrinter;
import com.printer.PrinterListener;
import com.printer.PrinterResult;
import com.printer.PrinterConstants;
import com.example.kyle.yixinu_jinxiao_v1.DatabaseHelper;
import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.utils.EscPosFormatter;
import com.example.kyle.yixinu_jinxiao_v1.utils.ACache;
import com.example.kyle.yixinu_jinxiao_v1.utils.PrintBuffer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

/**
 * Implements PrinterListener so that the activity can be passed to BluetoothPrinter.setListener in
 * both print methods.
 */
public class v2_chuhuo extends CommonActivity implements PrinterListener {

    /**
     * PrinterListener callback; it returns null for every response, so the received bytes are
     * never turned into a status here.
     */
    @Override
    public PrinterResult.Status parseResponse(Vector<Byte> result) {
        return null;
    }

    /**
     * Holds this activity; save uses it to open its own DatabaseHelper, and tijiao uses it as the
     * context for alert.
     */
    Context context;
    /**
     * lat and lng are read in onCreate from the "customer" shared preferences, with "0" as the
     * default, and are passed to the page as text.
     */
    String lat;
    String lng;
    String mchId;
    /**
     * Set from getkey() in onCreate and handed to the page in both config methods.
     */
    String key;
    /**
     * Read from the "delivery_warehouse" preference (default 0); tijiao sends it as the
     * "delivery_ware" field, converted to a decimal string.
     */
    int deliveryWarehouse;

    /**
     * Writable database opened once in onCreate; delorder, loadorder and openlist use it, while
     * save opens a separate instance.
     */
    SQLiteDatabase database;
    /**
     * Cache that printpage reads the "mallqrcode" bitmap from when config_12 is 1.
     */
    private ACache imageCache;

    /**
     * Copies each top-level key of the page's JSON into a String map and returns makeSign of that
     * map. Values become text through toString, so {"a":1,"b":"x"} gives a = "1" and b = "x", and
     * a nested object becomes its JSON text. If the JSON cannot be parsed, the exception is only
     * printed and an empty map is signed.
     */
    @JavascriptInterface
    public String createSign(String jsonString) {
        HashMap<String, String> params = new HashMap<>();
        try {
            JSONObject tjson = new JSONObject(jsonString);
            Iterator<String> iterator = tjson.keys();
            String key = "";
            String value = "";
            while (iterator.hasNext()) {
                key = iterator.next();
                value = tjson.get(key).toString();
                params.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return makeSign(params);
    }

    /**
     * Returns the same getTime() value that post and tijiao use as the "rand" field.
     */
    @JavascriptInterface
    public String getLocationTime() {
        return getTime();
    }

    /**
     * clerkId is the "clerk_id" preference int turned into text, so a missing preference gives
     * "0"; token defaults to "0".
     */
    String clerkId;
    String clerkRole;
    String token;

    @JavascriptInterface
    public String get_clerk_role() {
        return clerkRole;
    }

    /**
     * Builds the full config object for page script. clerk_name and clerk_mobile are read from
     * preferences on every call rather than cached. The jsonp and search entries have fixed
     * values, and config_13 and config_12 are ints that default to 0. OrderBridge.getconfig
     * returns a smaller set without the clerk name, mobile or role.
     */
    @JavascriptInterface
    public String get_config() throws JSONException {
        JSONObject config = new JSONObject();
        config.put("apiurl", apiurl);
        config.put("mchid", mchId);
        config.put("key", key);
        config.put("token", token);
        config.put("clerk_id", clerkId);
        config.put("clerk_name", preferences.getString("clerk_name", ""));
        config.put("clerk_mobile", preferences.getString("clerk_mobile", ""));
        config.put("lat", lat);
        config.put("lng", lng);
        config.put("clerk_role", clerkRole);
        config.put("delivery_ware", deliveryWarehouse);
        config.put("jsonp", "1");
        config.put("", "1");
        config.put("search", "");
        config.put("config_13", preferences.getInt("config_13", 0));
        config.put("config_12", preferences.getInt("config_12", 0));
        return config.toString();
    }

    @JavascriptInterface
    public String get_date() {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // bridge threads; HH gives a 24-hour clock.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        return df.format(new Date(System.currentTimeMillis()));// new Date()为获取当前系统时间
    }

    @JavascriptInterface
    public String get_date_ym() {
        // Year and month as six digits with no separator; the month is zero-padded, so March is
        // written as 03.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMM");//设置日期格式
        return df.format(new Date(System.currentTimeMillis()));// new Date()为获取当前系统时间
    }

    /**
     * On the start order page, back always leaves the activity, even if the WebView has history.
     * On any other page it steps back through WebView history, and it exits only when there is
     * nothing to go back to.
     */
    @Override
    public void onBackPressed() {
        Log.i("", webView.getUrl());
        if (webView.getUrl().equals("file:///android_asset/chuhuokaidanv2.html")) {
            super.onBackPressed();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The DWebView bound in onCreate; the bridge methods use it to navigate and to call page
     * handlers.
     */
    DWebView webView;

    /**
     * Reads preferences into the fields first, then registers both script interfaces before
     * loadUrl, so the page can reach them as soon as its script runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_chuhuo);
        imageCache = ACache.get(v2_chuhuo.this);

        clerkRole = preferences.getString("clerk_role", "");

        context = this;
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        database = databaseHelper.getWritableDatabase();

        deliveryWarehouse = preferences.getInt("delivery_warehouse", 0);
        lat = getSharedPreferences("customer", MODE_PRIVATE).getString("lat", "0");
        lng = getSharedPreferences("customer", MODE_PRIVATE).getString("lng", "0");

        // Stored as text because every consumer puts it into JSON or form fields as a string.
        clerkId = Integer.toString(preferences.getInt("clerk_id", 0));

        mchId = preferences.getString("mchid", "0");
        token = preferences.getString("token", "0");
        key = getkey();

        webView = (DWebView) findViewById(R.id.webview);
        // setJavascriptInterface registers OrderBridge for DSBridge-style calls.
        // addJavascriptInterface separately exposes this activity's @JavascriptInterface methods,
        // such as createSign and get_config.
        webView.setJavascriptInterface(new OrderBridge());
        webView.addJavascriptInterface(this, "");
        webView.loadUrl("file:///android_asset/chuhuokaidanv2.html");

        // After every page load, including loads started by copyorder, create and jumppage, this
        // calls the page's "initpage" handler with arguments 1 and "hello"; the return value is
        // ignored.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.callHandler("initpage", new Object[]{1, "hello"}, new OnReturnValue() {
                    @Override
                    public void onValue(String returnValue) {

                    }
                });
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                String url = view.getUrl();
                if (url.indexOf("http://") != -1) {
                    TextView pageInfo = (TextView) findViewById(R.id.textView33);
                    TextView textView = (TextView) findViewById(R.id.errorinfo);
                    view.setVisibility(View.GONE);
                    pageInfo.setText("");
                    textView.setVisibility(View.VISIBLE);
                }
            }

        });
    }


    /**
     * Methods called from page script through DWebView, each taking the call's JSONObject. Methods
     * with a CompletionHandler deliver their result by calling handler.complete. copyorder, create
     * and jumppage never call it, so the page gets no completion value from them.
     */
    public class OrderBridge {

        @JavascriptInterface
        String testSyn(JSONObject object) throws JSONException {
            // getString throws JSONException when "msg" is missing, so the call fails rather than
            // returning empty text.
            String msg = object.getString("msg") + "";
            return msg;
        }

        /**
         * Reloads the start page with the order id in the query string, so the page can read which
         * order to copy. loadUrl is asynchronous, so this initpage call reaches whatever page is
         * still loaded; onPageFinished calls initpage again once the new page is ready.
         */
        @JavascriptInterface
        public void copyorder(JSONObject object, final CompletionHandler handler) throws JSONException {
            final String orderid = object.getString("");
            String url = "file:///android_asset/chuhuokaidanv2.html?id=" + orderid;
            webView.loadUrl(url);
            webView.callHandler("initpage", null);
        }

        /**
         * Reloads the start page with no query string, giving the page a fresh order.
         */
        @JavascriptInterface
        public void create(JSONObject object, final CompletionHandler handler) {
            String url = "file:///android_asset/chuhuokaidanv2.html";
            webView.loadUrl(url);
            webView.callHandler("initpage", null);
        }

        /**
         * Deletes an order header and its goods rows in one transaction. If either statement
         * throws, setTransactionSuccessful is skipped, endTransaction rolls both back, and the
         * handler receives "error". error is cleared only after success, which is how the page
         * tells the two outcomes apart.
         */
        @JavascriptInterface
        public void delorder(JSONObject object, final CompletionHandler handler) {
            String error = "error";
            database.beginTransaction();
            try {

                String orderid = object.getString("");
                database.execSQL("delete from `order` where orderid=?", new String[]{orderid});
                database.execSQL("delete from `orderGoods` where orderid=?", new String[]{orderid});
                database.setTransactionSuccessful();
                error = "";
            } catch (Exception e) {
                e.printStackTrace();
            }
            database.endTransaction();
            handler.complete(error);
        }

        /**
         * Returns only the connection and location fields, without the clerk name, mobile or role
         * that get_config adds.
         */
        @JavascriptInterface
        public void getconfig(JSONObject object, final CompletionHandler handler) throws JSONException {
            JSONObject config = new JSONObject();
            config.put("apiurl", apiurl);
            config.put("mchid", mchId);
            config.put("key", key);
            config.put("token", token);
            config.put("clerk_id", clerkId);
            config.put("lat", lat);
            config.put("lng", lng);
            config.put("delivery_ware", deliveryWarehouse);
            handler.complete(config.toString());
        }

        @JavascriptInterface
        public void jumppage(JSONObject object, final CompletionHandler handler) throws JSONException {
            String page = object.getString("page");
            String parameters = object.getString("param");
            String url = "file:///android_asset/" + page + ".html?param=" + parameters;
            webView.loadUrl(url);
            webView.callHandler("initpage", null);
        }

        /**
         * Returns one order as JSON: header fields plus a "goods" array. The order must exist,
         * because the header columns are read straight after moveToFirst, and reading from an
         * empty cursor throws.
         */
        @JavascriptInterface
        public void loadorder(JSONObject object, final CompletionHandler handler) throws JSONException {
            String orderid = object.getString("");
            Cursor cursor = database.rawQuery("select orderid,customer_id,customer_name,note from `order` where orderid=?", new String[]{orderid});
            cursor.moveToFirst();

            JSONObject order = new JSONObject();
            order.put("orderid", cursor.getString(0));
            order.put("customer_id", cursor.getString(1));
            order.put("customer_name", cursor.getString(2));
            order.put("note", cursor.getString(3));
            // Goods columns are read by position in the order the select lists them; the database
            // column present_num goes to the JSON key "sone", and the selected orderid column is
            // not copied.
            cursor = database.rawQuery("select goods_id,goods_name,num,present_num,price,total,danwei,tiaoma,chuhuo,orderid from `orderGoods` where orderid=?", new String[]{orderid});
            JSONArray orderGoodss = new JSONArray();
            while (cursor.moveToNext()) {
                JSONObject goods = new JSONObject();
                goods.put("", cursor.getString(0));
                goods.put("name", cursor.getString(1));
                goods.put("num", cursor.getString(2));
                goods.put("sone", cursor.getString(3));
                goods.put("price", cursor.getString(4));
                goods.put("total", cursor.getString(5));
                goods.put("", cursor.getString(6));
                goods.put("tiaoma", cursor.getString(7));
                goods.put("", cursor.getString(8));

                orderGoodss.put(goods);
            }
            order.put("goods", orderGoodss);
            handler.complete(order.toString());
        }

        /**
         * With an empty search, every order is listed by orderid descending. Otherwise
         * customer_name is matched with LIKE %search%, so "Li" matches any name containing Li, and
         * % or _ typed by the user act as wildcards. getString throws if the "search" key is
         * absent.
         */
        @JavascriptInterface
        public void openlist(JSONObject object, final CompletionHandler handler) throws JSONException {
            String whereS = object.getString("search");
            Cursor cursor = database.rawQuery("select orderid,customer_name,create_time,total,note from `order` order by orderid desc", null);

            if (!TextUtils.isEmpty(whereS)) {
                cursor = database.rawQuery("select orderid,customer_name,create_time,total,note from `order` where customer_name like ? order by orderid desc", new String[]{"%" + whereS + "%"});
            }
            JSONArray orders = new JSONArray();

            while (cursor.moveToNext()) {
                JSONObject order = new JSONObject();
                order.put("orderid", cursor.getString(0));
                order.put("name", cursor.getString(1));
                order.put("time", cursor.getString(2));
                order.put("total", cursor.getString(3));
                order.put("note", cursor.getString(4));
                orders.put(order);
            }
            handler.complete(orders.toString());
        }

        /**
         * Signs mchid, rand and data, then posts those same three fields plus sign. The signed map
         * and the form body must hold identical values, or the signature will not match what is
         * sent.
         */
        @JavascriptInterface
        public void post(JSONObject object, final CompletionHandler handler) throws JSONException {
            final String data = object.getString("data");
            new Thread() {
                @Override
                public void run() {
                    // Computed once so that the same rand value goes into both the signature and
                    // the form body.
                    String rand = getTime();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("mchid", mchId);
                    map.put("rand", rand);
                    map.put("data", data);
                    String sign = makeSign(map);
                    OkHttpClient httpClient = new OkHttpClient();// 创建http请求对象
                    FormBody body = new FormBody.Builder()
                            .add("mchid", mchId)
                            .add("rand", rand)
                            .add("data", data)
                            .add("sign", sign)
                            .build();
                    Call call = httpClient.newCall(
                            new Request.Builder()
                                    .url(apiurl + "/app/create_order")
                                    .post(body)
                                    .build());
                    // enqueue runs the request on OkHttp's own threads, so the thread started here
                    // only builds and queues the request.
                    call.enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            //获取返回值
                            final String responseData = response.body().string();
                            // The body is read on the callback thread before switching threads, so
                            // the UI thread never performs network reads; the raw reply text is
                            // passed to the page unparsed.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        handler.complete(responseData);
                                    } catch (Exception e) {
                                        showToast("");
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }

                        // On a network failure only a toast is shown and handler is never
                        // completed.
                        @Override
                        public void onFailure(Call call, IOException e) {
                            showToast("");
                        }
                    });
                }
            }.start();
        }


        //打印方法
        @JavascriptInterface
        public void printpage(JSONObject object, final CompletionHandler handler) throws JSONException {
            showToast("");
            BluetoothPrinter mBtp = new BluetoothPrinter();
            mBtp.setListener(v2_chuhuo.this);
            String address = preferences.getString("Bluetooth_address", "0");
            if (TextUtils.equals(address, "0")) {
                showToast("没有配置打印机！");
            } else {
                int printFlag2 = preferences.getInt("config_12", 0);
                mBtp.connect(v2_chuhuo.this, address);
                SystemClock.sleep(1400);
                // Expects an array of line arrays. A single element is either a control keyword or
                // plain text. Two elements print as left and right columns, and three print as
                // three columns; arrays of any other length are skipped. For example,
                // ["Total","50.00"] becomes formatLeftRight("Total", "50.00\n"), because only the
                // last column gets the newline.
                JSONArray printjson = object.getJSONArray("");
                PrintBuffer printBuffer = new PrintBuffer();
                printBuffer.writeText("");

                for (int i = 0; i < printjson.length(); i++) {
                    JSONArray lineprint = printjson.getJSONArray(i);
                    if (lineprint.length() == 1) {
                        String parameter = lineprint.getString(0);
                        if (TextUtils.equals(parameter, "textsizex2")) {
                            byte[] ds = new byte[]{};
                            printBuffer.appendBytes(ds);
                        } else if (TextUtils.equals(parameter, "textjustcenter")) {
                            printBuffer.addJustification(PrinterConstants.Justification.CENTER);
                        } else if (TextUtils.equals(parameter, "enter")) {
                            printBuffer.writeText("");
                        } else if (TextUtils.equals(parameter, "textsizex1")) {
                            byte[] ds = new byte[]{};
                            printBuffer.appendBytes(ds);
                        } else if (TextUtils.equals(parameter, "textjustleft")) {
                            printBuffer.addJustification(PrinterConstants.Justification.LEFT);
                        } else if (TextUtils.equals(parameter, "line")) {
                            printBuffer.writeText("");
                        } else if (TextUtils.equals(parameter, "textboldon")) {
                            printBuffer.addDoubleStrike(PrinterConstants.DoubleStrikeMode.ON);
                        } else if (TextUtils.equals(parameter, "textboldoff")) {
                            printBuffer.addDoubleStrike(PrinterConstants.DoubleStrikeMode.OFF);
                        } else {
                            printBuffer.writeText(parameter);
                        }
                    } else if (lineprint.length() == 2) {
                        String column1 = lineprint.getString(0);
                        String column2 = lineprint.getString(1) + "\n";
                        printBuffer.writeText(EscPosFormatter.formatLeftRight(column1, column2));
                    } else if (lineprint.length() == 3) {
                        String column1 = lineprint.getString(0);
                        String column2 = lineprint.getString(1);
                        String column3 = lineprint.getString(2) + "\n";
                        printBuffer.writeText(EscPosFormatter.formatThreeColumns(column1, column2, column3));
                    }
                }
                // When config_12 is 1, the cached "mallqrcode" bitmap is scaled to 180 by 180,
                // centred and appended. The bitmap must already be in imageCache.
                if (printFlag2 == 1) {
                    printBuffer.writeText("");
                    printBuffer.writeText("");
                    printBuffer.addJustification(PrinterConstants.Justification.CENTER);
                    printBuffer.writeText("");
                    printBuffer.writeText("");
                    Bitmap mallqrcode = imageCache.getAsBitmap("mallqrcode");
                    int height = mallqrcode.getHeight();
                    int width = mallqrcode.getWidth();
                    mallqrcode = setImgSize(mallqrcode, 180, 180);
                    printBuffer.addBitmap(mallqrcode);
                }

                printBuffer.writeText("");
                printBuffer.writeText("");
                printBuffer.writeText("");
                printBuffer.writeText("");
                // Only a FAILED status shows a toast; the handler is completed whether or not
                // printing succeeded.
                if (mBtp.print(printBuffer.getBytes()) == PrinterResult.Status.FAILED) {
                    showToast("");
                }
                handler.complete("");
            }
        }


        //打印方法
        @JavascriptInterface
        public void printpage_v1(JSONObject object, final CompletionHandler handler) {
            showToast("");
            BluetoothPrinter mBtp = new BluetoothPrinter();
            mBtp.setListener(v2_chuhuo.this);
            String address = preferences.getString("Bluetooth_address", "0");
            if (TextUtils.equals(address, "0")) {
                showToast("没有配置打印机！");
            } else {
                mBtp.connect(v2_chuhuo.this, address);
                SystemClock.sleep(1400);
                PrintBuffer printBuffer = new PrintBuffer();
                printBuffer.writeText("");
                printBuffer.addJustification(PrinterConstants.Justification.CENTER);

                printBuffer.writeText("");

                printBuffer.appendBytes(new byte[]{});
                printBuffer.writeText("");
                printBuffer.appendBytes(new byte[]{});

                printBuffer.addJustification(PrinterConstants.Justification.LEFT);
                printBuffer.writeText(EscPosFormatter.formatLeftRight("", ""));
                printBuffer.writeText(EscPosFormatter.formatLeftRight("", ""));
                printBuffer.writeText(EscPosFormatter.formatLeftRight("", ""));
                printBuffer.writeText(EscPosFormatter.formatLeftRight("", "收银员：张三\n"));
                printBuffer.writeText("");
                printBuffer.addDoubleStrike(PrinterConstants.DoubleStrikeMode.ON);

                printBuffer.writeText(EscPosFormatter.formatThreeColumns("", "", ""));
                printBuffer.writeText("");
                printBuffer.addDoubleStrike(PrinterConstants.DoubleStrikeMode.OFF);

                printBuffer.writeText(EscPosFormatter.formatThreeColumns("", "1", "0.00\n"));

                printBuffer.writeText(EscPosFormatter.formatThreeColumns("", "1", "6.00\n"));

                printBuffer.writeText(EscPosFormatter.formatThreeColumns("", "1", "26.00\n"));

                printBuffer.writeText(EscPosFormatter.formatThreeColumns("", "1", "226.00\n"));

                printBuffer.writeText(EscPosFormatter.formatThreeColumns("", "1", ""));

                printBuffer.writeText(EscPosFormatter.formatThreeColumns("", "888", ""));

                printBuffer.writeText("");
                printBuffer.writeText(EscPosFormatter.formatLeftRight("", "53.50\n"));

                printBuffer.writeText(EscPosFormatter.formatLeftRight("", "3.50\n"));
                printBuffer.writeText("");
                printBuffer.writeText(EscPosFormatter.formatLeftRight("", "50.00\n"));
                printBuffer.writeText("");

                if (mBtp.print(printBuffer.getBytes()) == PrinterResult.Status.FAILED) {
                    showToast("");
                }
                handler.complete("");
            }
        }

        /**
         * Saves an order under a new id taken from getTime(). It inserts the header with total
         * "0", inserts each goods row, and then sets the total to the SUM of the goods totals. If
         * the incoming orderid is non-empty, that old order and its goods are deleted in the same
         * transaction, so an edit replaces the old order rather than updating it.
         */
        @JavascriptInterface
        public void save(JSONObject object, final CompletionHandler handler) {
            final SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
            db.beginTransaction();
            String error = "error";
            try {
                String ordertime = object.getString("orderid");
                // These reads throw JSONException if the customer keys are missing, aborting
                // before any insert is made.
                object.getString("customer_id");
                object.getString("customer_name");

                String newordertime = getTime();
                String createtime = getDate();
                db.execSQL("insert into `order` (orderid,customer_id,customer_name,note,total,status,create_time) values (?,?,?,?,?,?,?)", new String[]{newordertime, object.getString("customer_id"), object.getString("customer_name"), object.getString("note"), "0", "0", createtime});
                JSONArray tjson = object.getJSONArray("goods");
                for (int jjj = 0; jjj < tjson.length(); jjj++) {
                    JSONObject tt = (JSONObject) tjson.get(jjj);
                    // Reads the barcode from the key "goods_taioma" and stores it in the tiaoma
                    // column; the values are listed in the same order as the insert's column list.
                    db.execSQL("insert into `orderGoods` (goods_id,goods_name,tiaoma,price,num,danwei,present_num,total,chuhuo,orderid) values (?,?,?,?,?,?,?,?,?,?)", new String[]{tt.getString("goods_id"), tt.getString("goods_name"), tt.getString("goods_taioma"), tt.getString("price"), tt.getString("num"), tt.getString(""), tt.getString("sone"), tt.getString("total"), tt.getString(""), newordertime});

                }


                Cursor c = db.rawQuery("select sum(total) as count from `orderGoods` where orderid=?", new String[]{newordertime});
                c.moveToFirst();
                // Double.toString formats the sum; for example, goods totals 12.5 and 7.5 store
                // "20.0".
                String newtotal = Double.valueOf(c.getDouble(0)).toString();
                db.execSQL("update `order` set total=? where orderid=?", new String[]{newtotal, newordertime});


                if (!TextUtils.isEmpty(ordertime)) {

                    db.execSQL("delete from `order` where orderid=?", new String[]{ordertime});
                    db.execSQL("delete from `orderGoods` where orderid=?", new String[]{ordertime});

                }
                db.setTransactionSuccessful();
                // On success the page receives the new order id. Any exception, such as a missing
                // JSON key, is swallowed, rolls the whole transaction back, and leaves "error" as
                // the reply.
                error = "" + newordertime;

            } catch (Exception e) {
            }
            db.endTransaction();
            handler.complete(error);
        }


        //提交订单到服务器
        @JavascriptInterface
        public void tijiao(JSONObject object, final CompletionHandler handler) throws JSONException {
            final String user_id = object.getString("customer_id");
            final String comment = object.getString("note");
            final String goodslist = object.getString("goods");
            new Thread() {
                @Override
                public void run() {
                    String rand = getTime();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("mchid", mchId);
                    map.put("rand", rand);
                    map.put("clerk_id", clerkId);
                    map.put("user_id", user_id);
                    map.put("delivery_ware", Integer.toString(deliveryWarehouse));
                    map.put("comment", comment);
                    map.put("goodslist", goodslist);
                    map.put("token", token);
                    String sign = makeSign(map);
                    OkHttpClient httpClient = new OkHttpClient();// 创建http请求对象
                    FormBody body = new FormBody.Builder()
                            .add("mchid", mchId)
                            .add("rand", rand)
                            .add("clerk_id", clerkId)
                            .add("user_id", user_id)
                            .add("delivery_ware", Integer.toString(deliveryWarehouse))
                            .add("comment", comment)
                            .add("token", token)
                            .add("goodslist", goodslist)
                            .add("sign", sign)
                            .build();
                    Call call = httpClient.newCall(
                            new Request.Builder()
                                    .url(apiurl + "/app/create_order")
                                    .post(body)
                                    .build());
                    call.enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            //获取返回值
                            final String responseData = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The reply must be JSON with errcode and errmsg. The
                                        // handler is completed only when errcode is 0. errcode
                                        // 30006 passes errmsg to buyvip, and any other code shows
                                        // errmsg in an alert. A reply that cannot be parsed only
                                        // shows a toast.
                                        JSONObject json = new JSONObject(responseData);
                                        int errcode = json.getInt("errcode");
                                        String errmsg = json.getString("errmsg");
                                        if (errcode == 0) {
                                            handler.complete("");
                                        } else if (errcode == 30006) {
                                            buyvip(v2_chuhuo.this, errmsg);
                                        } else {
                                            alert(context, errmsg);
                                        }
                                    } catch (Exception e) {
                                        showToast("");
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }

                        // A network failure shows a toast and leaves the page's call uncompleted.
                        @Override
                        public void onFailure(Call call, IOException e) {
                            showToast("");
                        }
                    });
                }
            }.start();
        }

    }
}
