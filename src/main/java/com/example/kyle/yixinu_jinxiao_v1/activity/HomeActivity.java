/*
 * Drives the main screen of a sales app: five bottom tabs, a statistics grid, a shortcut grid, a
 * settings list, and web views that host server pages and a bundled page. onCreate reads the
 * stored token, sets up the image cache, starts a background download of the mall QR code, builds
 * the tabs and grids, and requests home data. loadHomeData runs again whenever a location fix
 * arrives and refills the statistics grid with server figures. Choosing the message, mall or all
 * tab rebuilds that tab's web view, and pages inside can call JsBridge.jumppage to open native
 * screens or call get_config and getLocationTime to read session values. The currentTab and
 * webView fields tie the message tab to the back key; on other tabs, two back presses within two
 * seconds close every activity in activityList.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.OkHttpClient;

import com.network.http.client.HttpManager;
import com.network.http.client.response.JsonResponseCallback;
import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.adapter.CommonListAdapter;
import com.example.kyle.yixinu_jinxiao_v1.bean.MenuItem2;
import com.example.kyle.yixinu_jinxiao_v1.update.UpdateChecker;
import com.example.kyle.yixinu_jinxiao_v1.utils.ACache;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

public class HomeActivity extends LocationActivity {
    /**
     * Session token read from preferences in onCreate, defaulting to "0"; loadHomeData signs and
     * sends it, and get_config hands it to the home tab page.
     */
    public String token;
    /**
     * Assigned in initTabs; every tab loader and the back key read it, so none of them may run
     * before initTabs.
     */
    protected TabHost tabHost = null;
    /**
     * Like lng, clerkId, mchid and key below, this is assigned only when get_config runs; jumppage
     * reads clerkId, so it holds whatever the latest get_config call stored.
     */
    String lat;
    String lng;
    String clerkId;
    String mchid;
    String key;
    /**
     * Tag of the selected tab, "1" to "5", written only by the tab listener. It stays null until
     * the user first changes tab, because the listener is attached after the first tab is already
     * current.
     */
    public String currentTab;
    /**
     * Loaded from the delivery_warehouse preference, default 0, by get_config and sent to the page
     * as delivery_ware.
     */
    int deliveryWarehouse;
    String clerkRole;//业务员角色
    /**
     * Time in milliseconds of the last back press that showed the exit hint. Starting at 0 makes
     * the first press always show the hint, since the current time is far more than 2000 ms after
     * 0.
     */
    private long lastBackTime = 0;
    /**
     * Disk cache set in onCreate; holds the mall QR bitmap under mallqrcode and the share title,
     * description and image read by onClickMenuActMall.
     */
    private ACache imageCache;
    /**
     * Shared by the mall page's progress callback, which creates it lazily and replaces it with a
     * new dialog each time a load completes.
     */
    public Dialog loadingDialog = null;
    /**
     * Web view of the message tab, assigned by loadMessageTab; onKeyUp steps back through its
     * history while currentTab is "2".
     */
    public  DWebView webView;

    // 网页内部JS接口
    public class JsBridge {
        /**
         * Called by pages through the dsbridge interface to open a native screen. Both "page" and
         * "param" must be present in the object, otherwise getString throws JSONException back to
         * the caller. Known page names open their own activities. Any other name is passed through
         * as show_page to v2_common_web, so page "foo" opens v2_common_web with show_page "foo".
         */
        @JavascriptInterface
        public void jumppage(JSONObject object, CompletionHandler completion) throws JSONException {
            String page = object.getString("page");
            String param = object.getString("param");
            if (TextUtils.equals(page,"xundianjilu")) {
                // Sends the clerkId field as the param extra; that field is set by get_config.
                startActivity(new Intent(HomeActivity.this, v2_xundianjilu.class).putExtra("param", clerkId));
            }else if(TextUtils.equals(page,"xiaoshoudingdan")){
                startActivity(new Intent(HomeActivity.this, v2_common_web.class).putExtra("show_page", "order"));
            }else if(TextUtils.equals(page,"diaoboshengqing")){
                startActivity(new Intent(HomeActivity.this, v2_common_web.class).putExtra("show_page", "diaobo"));
            }else if(TextUtils.equals(page,"kehuguanli")){
                startActivity(new Intent(HomeActivity.this, v2_kehuguanli.class));
            }else if(TextUtils.equals(page,"xundianqiandao")){
                startActivity(new Intent(HomeActivity.this, CustomerVisitActivity.class));
            }else if(TextUtils.equals(page,"tianjiakehu")){
                // commit writes synchronously, so the edit_customer_info entry is already gone
                // when AddCustomerActivity is started on the next line.
                preferences.edit().remove("edit_customer_info").commit();
                startActivity(new Intent(HomeActivity.this, AddCustomerActivity.class));
            }
            else {
                // Fallback for every name not matched above.
                startActivity(new Intent(HomeActivity.this, v2_common_web.class).putExtra("show_page", page));
            }
        }
    }

    /**
     * 获取商城二维码
     */
    public void loadMallQrCode() {
        // Runs on a new thread so the HTTP download stays off the main thread. The network is
        // skipped when the cache already has a mallqrcode entry, so the image is fetched at most
        // once while that entry lives. onClickMenuActMall reads the same key for its QR dialog, so
        // that dialog has no image until this download has stored one.
        new Thread() {
            public void run() {
                if (imageCache.getAsBitmap("mallqrcode") == null) {
                    String imgpath = apiurl + "app/qrcode";
                    try {
                        URL url = new URL(imgpath);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream inputStream = connection.getInputStream();
                        // The whole response is decoded into memory; a large image can raise
                        // OutOfMemoryError, which the catch below only logs.
                        Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        //存储到ACache
                        imageCache.put("mallqrcode", bmp);
                        Log.i("salesapp", "image download finished." + imgpath);
                    } catch (OutOfMemoryError e) {
                        //当内存溢出的时候，会抛出OutMemoryError，只能捕获不能处理
                        e.printStackTrace();
                    } catch (IOException e) {
                        // Network and stream failures are logged, and nothing is cached, so the
                        // next call tries again.
                        e.printStackTrace();
                        Log.i("salesapp", "getbitmap bmp fail---");
                    }

                }

            }
        }.start();
    }

    /**
     * Joins province, city and district, dropping any part equal to "Unknown". It then appends poi
     * unconditionally and writes the result to the address label. For example, province "A", city
     * "Unknown", district "C" and poi "D" give "ACD". Every resolved location also triggers
     * loadHomeData, so the home statistics refresh with each fix.
     */
    @Override
    public void onLocationResolved(Double latitude, Double longitude,
                                   String province, String city, String district,
                                   String township, String street, String streetNumber, String village, String poi) {
        // Lets the superclass handle the fix before the label and data are refreshed.
        super.onLocationResolved(latitude, longitude, province,
                city, district, township, street, streetNumber, village, poi);
        //获取地址并更新地址显示
        TextView addrview = (TextView) findViewById(R.id.textview_home_address);
        String home_address_info = "";
        home_address_info += province.equals("Unknown") ? "" : province;
        home_address_info += city.equals("Unknown") ? "" : city;
        home_address_info += district.equals("Unknown") ? "" : district;
        home_address_info += poi;
        addrview.setText(home_address_info);
        loadHomeData();

    }


    /*
    弹出登出提示，关闭后退出程序
     */
    public void showLogoutAlert(String msg) {
        // Builds a non-cancelable dialog from layout alert7 showing msg. Back and outside taps
        // cannot close it; its close button ends the whole process with System.exit(0).
        android.support.v7.app.AlertDialog.Builder builder;
        android.support.v7.app.AlertDialog alert;
        View promptView;
        builder = new android.support.v7.app.AlertDialog.Builder(context);
        promptView = getLayoutInflater().inflate(R.layout.alert7, null, false);
        builder.setView(promptView);
        builder.setCancelable(false);
        alert = builder.create();
        TextView t = (TextView) promptView.findViewById(R.id.textView44);
        t.setText(msg);
        promptView.findViewById(R.id.closewindow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                System.exit(0);
            }
        });
        alert.show();
    }

    /**
     * Rebuilds both home grids on every call. onCreate calls it with the placeholders "00", "00"
     * and "0/0", and loadHomeData calls it again with server values. The first grid holds three
     * statistic cells, and the click position picks the page. The second holds nine shortcuts,
     * each carrying its own click listener.
     */
    public void showHomeStats(String todaymoney, String todayxundian, String pm) {
        //今日数据
        GridView g = (GridView) findViewById(R.id.grid1);
        List<MenuItem2> mImagesList = new ArrayList<MenuItem2>();
        mImagesList.add(new MenuItem2(R.mipmap.ic_launcher, "今日销售", todaymoney));
        mImagesList.add(new MenuItem2(R.mipmap.ic_launcher, "今日巡店", todayxundian));
        mImagesList.add(new MenuItem2(R.mipmap.ic_launcher, "业绩排名", pm));
        // The figure goes into txt_title and the label into txt_icon of each item_grid_1 cell.
        g.setAdapter(new CommonListAdapter<MenuItem2>(mImagesList, R.layout.item_grid_1) {
            @Override
            public void convert(CommonListAdapter.ViewHolder helper, MenuItem2 item) {
                helper.setText(R.id.txt_title, item.getValue());
                helper.setText(R.id.txt_icon, item.getName());
            }
        });
        g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of mImagesList above, so inserting a cell means
                // renumbering these cases; any other position does nothing.
                switch (position) {
                    case 0:
                        startActivity(new Intent(HomeActivity.this, v2_common_web.class).putExtra("show_page", "order"));
                        break;
                    case 1:
                        startActivity(new Intent(HomeActivity.this, v2_common_web.class).putExtra("show_page", "xundianjilu"));
                        break;
                    case 2:
                        startActivity(new Intent(HomeActivity.this, v2_common_web.class).putExtra("show_page", "yejipaiming"));
                        break;
                }
            }
        });

        GridView g2 = (GridView) findViewById(R.id.grid2);
        List<MenuItem2> mImagesList2 = new ArrayList<>();
        // Shortcut items use the listener-carrying MenuItem2 constructor; the order of the add
        // calls is the display order.
        mImagesList2.add(new MenuItem2(R.drawable.dingdan, "销售订单", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, v2_common_web.class).putExtra("show_page", "order"));
            }
        }));

        mImagesList2.add(new MenuItem2(R.drawable.danju, "出货开单", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, v2_chuhuo.class).putExtra("type", "new"));
            }
        }));

        mImagesList2.add(new MenuItem2(R.drawable.xun, "巡店签到", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, CustomerVisitActivity.class));

            }
        }));

        mImagesList2.add(new MenuItem2(R.mipmap.icon91, "商品", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, v2_common_web.class).putExtra("show_page", "shangpingguanli"));
            }
        }));

        mImagesList2.add(new MenuItem2(R.drawable.kehu, "客户", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, v2_kehuguanli.class));
            }
        }));

        mImagesList2.add(new MenuItem2(R.drawable.yewuyuan, "业务员", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, v2_common_web.class).putExtra("show_page", "yewuyuan"));
            }
        }));
        mImagesList2.add(new MenuItem2(R.drawable.add1, "添加收款", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, v2_common_web.class).putExtra("show_page", "shoukuan"));
            }
        }));
        mImagesList2.add(new MenuItem2(R.mipmap.about, "商户信息", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, v2_common_web.class).putExtra("show_page", "shanghuxingxi"));
            }
        }));

        mImagesList2.add(new MenuItem2(R.mipmap.help, "帮助中心", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, v2_common_web.class).putExtra("show_page", "help"));
            }
        }));

        // Unlike the first grid, clicks are not handled by the grid; the adapter binds each item's
        // own listener.
        g2.setAdapter(new CommonListAdapter<MenuItem2>(mImagesList2, R.layout.item_grid_3) {
            @Override
            public void convert(CommonListAdapter.ViewHolder helper, MenuItem2 item) {
                helper.setResource(R.id.txt_img, item.getImageId());
                helper.setText(R.id.txt_icon, item.getName());
                // The listener goes on the homeicon11 view inside each cell, so only taps on that
                // view trigger it.
                helper.setClickListener(R.id.homeicon11, item.getClickListener());
            }
        });
    }

    /**
     * Must run after setContentView and before any tab loader, since it assigns tabHost. It
     * creates five tabs tagged "1" to "5" with item_grid_2 indicators. It then installs a listener
     * that repaints all indicators and loads content for the chosen tab.
     */
    public void initTabs() {
        tabHost = (TabHost) findViewById(R.id.tabhost_1);
        tabHost.setup();
        // Tags do not map to containers in index order: tag "3" (mall) uses tab5 and tag "4" (all)
        // uses tab3, and loadMallTab and loadHomeTab write into those same containers.
        for (int i = 0; i < 5; i++) {
            View v = LayoutInflater.from(HomeActivity.this).inflate(R.layout.item_grid_2, null, false);
            TextView txt = (TextView) v.findViewById(R.id.txt_icon);
            ImageView img = (ImageView) v.findViewById(R.id.txt_img);

            switch (i) {
                case 0:
                    txt.setText("快销");
                    img.setImageResource(R.mipmap.icon5);
                    tabHost.addTab(tabHost.newTabSpec("1").setIndicator(v).setContent(R.id.tab1));
                    break;
                case 1:
                    txt.setText("消息");
                    img.setImageResource(R.mipmap.icon6);
                    tabHost.addTab(tabHost.newTabSpec("2").setIndicator(v).setContent(R.id.tab2));
                    break;
                case 2:
                    txt.setText("商城");
                    img.setImageResource(R.mipmap.icon9);
                    tabHost.addTab(tabHost.newTabSpec("3").setIndicator(v).setContent(R.id.tab5));
                    break;
                case 3:
                    txt.setText("全部");
                    img.setImageResource(R.mipmap.icon7);
                    tabHost.addTab(tabHost.newTabSpec("4").setIndicator(v).setContent(R.id.tab3));
                    break;
                case 4:
                    txt.setText("我的");
                    img.setImageResource(R.mipmap.icon8);
                    tabHost.addTab(tabHost.newTabSpec("5").setIndicator(v).setContent(R.id.tab4));
                    break;

            }
        }

        // On each change, all five indicators are reset to color5 and their default icons, then
        // the current one gets color4 and its selected icon. Tags "2", "3" and "4" rebuild their
        // content on every selection, so those pages reload each time the tab is chosen.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // The bound must match the five tabs added above, because each index's child view
                // is dereferenced without a null check.
                for (int i = 0; i < 5; i++) {
                    TextView txt = (TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.txt_icon);
                    txt.setTextColor(getResources().getColor(R.color.color5));
                    switch (i) {
                        case 0:
                            ImageView img = (ImageView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.txt_img);
                            img.setImageResource(R.mipmap.icon5);
                            break;
                        case 1:
                            ImageView img1 = (ImageView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.txt_img);
                            img1.setImageResource(R.mipmap.icon6);
                            break;
                        case 2:
                            ImageView img4 = (ImageView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.txt_img);
                            img4.setImageResource(R.mipmap.icon9);
                            break;
                        case 3:
                            ImageView img2 = (ImageView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.txt_img);
                            img2.setImageResource(R.mipmap.icon7);
                            break;
                        case 4:
                            ImageView img3 = (ImageView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.txt_img);
                            img3.setImageResource(R.mipmap.icon8);
                            break;

                    }
                }

                Log.i("salesapp", "tabid:" + tabId);
                if (tabHost.getCurrentTabTag() == tabId) {
                    // currentTab is written only here, so onKeyUp always sees the tag of the last
                    // tab chosen by the user.
                    currentTab = tabHost.getCurrentTabTag();
                    TextView txt = (TextView) tabHost.getCurrentTabView().findViewById(R.id.txt_icon);
                    txt.setTextColor(getResources().getColor(R.color.color4));

                    if (tabId == "1") {
                        ImageView img = (ImageView) tabHost.getCurrentTabView().findViewById(R.id.txt_img);
                        img.setImageResource(R.mipmap.icon51);
                    }
                    //消息tab
                    if (tabId == "2") {
                        loadMessageTab();
                    }
                    //商城tab
                    if (tabId == "3") {
                        loadMallTab();
                    }
                    //全部tab
                    if (tabId == "4") {
                        loadHomeTab();
                    }
                    //setting---------------
                    if (tabId == "5") {
                        ImageView img = (ImageView) tabHost.getCurrentTabView().findViewById(R.id.txt_img);
                        img.setImageResource(R.mipmap.icon81);
                    }

                }

            }
        });
        // The listener is not called for the tab that was already current when it was attached, so
        // the first tab's highlight and selected icon are applied here directly.
        TextView txt = (TextView) tabHost.getCurrentTabView().findViewById(R.id.txt_icon);
        txt.setTextColor(getResources().getColor(R.color.color4));
        ImageView img = (ImageView) tabHost.getCurrentTabView().findViewById(R.id.txt_img);
        img.setImageResource(R.mipmap.icon51);
    }

    /*
   加载消息Tab
    */
    public void loadMessageTab() {
        // Replaces tab2's content with a freshly inflated message layout and sizes its web view to
        // the screen width and the screen height minus 380 pixels. A 1080x1920 screen gives
        // 1080x1540. It then loads the announcement page and stores the view in the webView field
        // for onKeyUp.
        ImageView img = (ImageView) tabHost.getCurrentTabView().findViewById(R.id.txt_img);
        img.setImageResource(R.mipmap.icon61);
        final LinearLayout layout = (LinearLayout) findViewById(R.id.tab2);
        View messageView = LayoutInflater.from(this.context).inflate(R.layout.content_home_tab_msg, null);
        final LinearLayout messageLayout = (LinearLayout) messageView.findViewById(R.id.content_home_tab_msg_id);
        // Clearing the container first keeps a single copy of the layout in the tab, however many
        // times the tab is selected.
        layout.removeAllViews();
        DWebView message_webView = (DWebView) messageView.findViewById(R.id.webview2);
        //高度设计
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight() - 380;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        message_webView.setLayoutParams(params);
        layout.addView(messageLayout);
        //加载公告

        webView =(DWebView) findViewById(R.id.webview2);
        webView.loadUrl("http://api.mch.example/getcontent/help/?search=%E5%AE%98%E6%96%B9%E5%85%AC%E5%91%8A");
        // On a load error, the web view is hidden and the activity's textView33 title and
        // errorinfo text take its place.
        webView.setWebViewClient(new WebViewClient() {


            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                TextView title = (TextView) findViewById(R.id.textView33);
                TextView errorinfo  = (TextView) findViewById(R.id.errorinfo);
                view.setVisibility(View.GONE);
                title.setText("网络连接错误");
                errorinfo.setVisibility(View.VISIBLE);

            }

            // Every link loads in this same web view, so its history grows and onKeyUp can step
            // back through it.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

    }

    /*
    加载商城Tab
    */
    public void loadMallTab() {
        //设置背景在这里读取的
        ImageView img = (ImageView) tabHost.getCurrentTabView().findViewById(R.id.txt_img);
        // Performs the same rebuild as loadMessageTab for container tab5, but loads apiurl itself.
        // It registers JsBridge so the page can call jumppage, and shows the shared loading dialog
        // while the page loads.
        img.setImageResource(R.mipmap.icon91);
        final LinearLayout layout = (LinearLayout) findViewById(R.id.tab5);
        View v = LayoutInflater.from(this.context).inflate(R.layout.content_home_tab_mall, null);
        final LinearLayout layout2 = (LinearLayout) v.findViewById(R.id.content_home_tab_mall_id);

        layout.removeAllViews();
        DWebView myWebView = (DWebView)v.findViewById(R.id.webview);
        //高度设计
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight() - 380;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        myWebView.setLayoutParams(params);
        layout.addView(layout2);
        // This local variable shadows the webView field, so the back key never navigates the mall
        // view.
        DWebView webView = (DWebView) findViewById(R.id.webview);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress 1 to 98 shows the dialog, creating it only if none exists. Any other
                // value, including 0, 99 and 100, dismisses it and prepares a fresh dialog for the
                // next load. At 50 the dialog shows; at 100 it closes.
                if (progress >= 1 && progress < 99) {
                    //单例模式保证应用内只存在一个dialog
                    if (loadingDialog == null) {
                        loadingDialog = createLoadingDialog(HomeActivity.this);
                    }
                    loadingDialog.show();
                } else {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    loadingDialog = createLoadingDialog(HomeActivity.this);
                }
            }
        });
        webView.setJavascriptInterface(new JsBridge());
        webView.loadUrl(apiurl);
        webView.setWebViewClient(new WebViewClient() {


            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Uses mall-specific view ids, so an error here does not touch the message tab's
                // error views.
                TextView title = (TextView) findViewById(R.id.content_home_tab_mall_textView33);
                TextView errorinfo  = (TextView) findViewById(R.id.content_home_tab_mall_errorinfo);
                view.setVisibility(View.GONE);
                title.setText("网络连接错误");
                errorinfo.setVisibility(View.VISIBLE);

            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    //加载全部tab
    public void loadHomeTab() {
        //设置背景在这里读取的
        final ImageView img = (ImageView) tabHost.getCurrentTabView().findViewById(R.id.txt_img);
        // Rebuilds tab3 with the bundled page home_tab3.html at the same size as the other tabs.
        // The page gets two bridges: JsBridge through dsbridge, and this activity itself under the
        // name yixinu, which exposes getLocationTime and get_config. The view is held in a final
        // local so the client below can call into it.
        img.setImageResource(R.mipmap.icon71);
        final LinearLayout layout = (LinearLayout) findViewById(R.id.tab3);
        View v = LayoutInflater.from(this.context).inflate(R.layout.content_home_tab31, null);
        final LinearLayout layout2 = (LinearLayout) v.findViewById(R.id.content_home_tab31_id);
        layout.removeAllViews();
        final DWebView myWebView = (DWebView)v.findViewById(R.id.webview);
        //高度设计
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight() - 380;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        myWebView.setLayoutParams(params);
        layout.addView(layout2);
        myWebView.setJavascriptInterface(new JsBridge());
        myWebView.addJavascriptInterface(this, "yixinu");
        myWebView.loadUrl("file:///android_asset/home_tab3.html");
        myWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 本地页面在当前视图打开，其他链接交给系统浏览器
                if (url != null && url.startsWith("file:///android_asset/")) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // 页面加载完成后把接口地址传给网页
                myWebView.callHandler("initpage", new Object[]{apiurl}, new OnReturnValue() {
                    @Override
                    public void onValue(String value) {
                    }
                });
            }
        });
    }

    /*
     供网页JS调用
    * */
    @JavascriptInterface
    public String getLocationTime() {
        // Exposed to the home tab page as yixinu.getLocationTime. It returns getTime's value, the
        // same call loadHomeData and logout use for their rand parameter.
        String date = this.getTime();
        return date;
    }

    /**
     * Called by the home tab page through yixinu. It reloads the session fields from preferences
     * on every call, so the page always sees current values, and returns them as a JSON string.
     * Defaults are lat and lng "0" from the customer file, clerk_id and mchid "0", and clerk_role
     * empty. Fixed values jsonp "1", p "1" and an empty search are appended.
     */
    @JavascriptInterface
    public String get_config() throws JSONException {
        deliveryWarehouse = preferences.getInt("delivery_warehouse", 0);
        lat = getSharedPreferences("customer", MODE_PRIVATE).getString("lat", "0");
        lng = getSharedPreferences("customer", MODE_PRIVATE).getString("lng", "0");
        // clerk_id is stored as an int and converted here, so a missing entry becomes the string
        // "0".
        clerkId = Integer.toString(preferences.getInt("clerk_id", 0));
        mchid = preferences.getString("mchid", "0");
        key = getkey();

        clerkRole = preferences.getString("clerk_role", "");

        JSONObject cfg = new JSONObject();
        cfg.put("apiurl", apiurl);
        cfg.put("mchid", mchid);
        cfg.put("key", key);
        cfg.put("token", token);
        cfg.put("clerk_id", clerkId);
        cfg.put("lat", lat);
        cfg.put("lng", lng);
        cfg.put("clerk_role", clerkRole);
        // delivery_ware is put as a number, while every other value set here is a string.
        cfg.put("delivery_ware", deliveryWarehouse);

        cfg.put("jsonp", "1");
        cfg.put("p", "1");
        cfg.put("search", "");
        String jsonstr = cfg.toString();
        return jsonstr;
    }

    /**
     * Shows "name(role)" and the account name. For example, clerk_name "A" and clerk_role_name "B"
     * give "A(B)", and a missing role gives "A()". It ends by building the settings list, which is
     * therefore built once, from onCreate.
     */
    public void showClerkInfo() {
        String cname = preferences.getString("clerk_name", "业务员姓名");
        cname += "(";
        cname += preferences.getString("clerk_role_name", "");
        cname += ")";
        TextView txt_cname = (TextView) findViewById(R.id.textView9);
        txt_cname.setText(cname);
        String txt_account = preferences.getString("clerk_username", "账号");
        TextView txt_account_text = (TextView) findViewById(R.id.textView14);
        txt_account_text.setText(txt_account);
        initSettingsMenu();

    }

    /*
    加载系统菜单
     */

    public void initSettingsMenu() {
        // Builds the six-row settings list in tab4. Each row's listener is bound to the
        // home_tab4_menu_item_click11 view in its row, and row order follows the add calls.
        ArrayList<MenuItem2> mImagesList2 = new ArrayList<>();
        ListView listview = (ListView) findViewById(R.id.home_tab4_menu);

        mImagesList2.add(new MenuItem2(R.drawable.cardvip, "续费|购买VIP", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, v2_common_web.class).putExtra("show_page", "shanghushengji"));
            }
        }));
        mImagesList2.add(new MenuItem2(R.mipmap.xitongshezhi, "系统设置", new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, systemsettings.class));
            }
        }));
        mImagesList2.add(new MenuItem2(R.mipmap.uppwd, "修改密码", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, v2_common_web.class).putExtra("show_page", "xiugaimima"));
            }
        }));
        mImagesList2.add(new MenuItem2(R.mipmap.help, "意见反馈", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, v2_common_web.class).putExtra("show_page", "yijianfankui"));
            }
        }));
        mImagesList2.add(new MenuItem2(R.mipmap.about, "关于示例应用", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, v2_about.class));
            }
        }));

        // The logout row reuses the logoutListener field instead of an inline listener.
        mImagesList2.add(new MenuItem2(R.mipmap.exitaccount, "退出账号", logoutListener));

        listview.setAdapter(new CommonListAdapter<MenuItem2>(mImagesList2, R.layout.home_tab4_menu_item) {
            @Override
            public void convert(CommonListAdapter.ViewHolder helper, MenuItem2 item) {
                helper.setResource(R.id.txt_img, item.getImageId());
                helper.setText(R.id.txt_icon, item.getName());
                helper.setClickListener(R.id.home_tab4_menu_item_click11, item.getClickListener());
            }
        });

    }

    /**
     * Sends a signed logout request on a new thread. The calling thread then waits 1400 ms,
     * removes clerk_id, clerk_name and clerk_info from preferences, opens Main2Activity and
     * finishes this screen. The token, mchid and key entries are left in place. The local sign-out
     * does not wait for the server's answer and runs whatever it is.
     */
    public View.OnClickListener logoutListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            new Thread() {
                public void run() {
                    String phone_imei = getimei();
                    String phone_model = Build.MODEL;
                    String clerk_id = Integer.toString(preferences.getInt("clerk_id", 0));
                    String rand = getTime();
                    String mchid = preferences.getString("mchid", "0");

                    // The sign is computed over these five entries and added afterwards, so it is
                    // not part of its own input; any new parameter must be put before makeSign.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("rand", rand);
                    params.put("mchid", mchid);
                    params.put("clerk_id", clerk_id);
                    params.put("imei", phone_imei);
                    params.put("device_name", phone_model);
                    String sign = makeSign(params);
                    Log.i("salesapp:sign", sign);
                    params.put("sign", sign);
                    String url = apiurl + "app/logout";
                    OkHttpClient httpClient = new OkHttpClient.Builder().build();

                    new HttpManager(httpClient)
                            .newRequest().url(url).params(params)
                            .tag(this).enqueue(new JsonResponseCallback() {
                        @Override
                        public void onFailure(int i, String s) {
                            Log.i("salesapp", s);
                        }

                        public void onSuccess(int i, JSONObject jsonObject) {
                            Log.i("salesapp", jsonObject.toString());
                            try {
                                int errcode = jsonObject.getInt("errcode");
                                String errmsg = jsonObject.getString("errmsg");
                                Log.i("salesapp", errmsg);
                                if (errcode == 0) {
                                    jsonObject.getJSONObject("data");
                                } else if (errcode == 1) {
                                    // errcode 1 shows errmsg in an alert; every other code is only
                                    // logged.
                                    alert(HomeActivity.this, errmsg);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }

            }.start();
            // The background thread reads clerk_id and mchid from preferences; removing clerk_id
            // before it has run would make it send "0". The pause blocks the UI thread for 1.4
            // seconds.
            SystemClock.sleep(1400);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("clerk_id");
            editor.remove("clerk_name");
            editor.remove("clerk_info");
            editor.commit();
            Intent intent = new Intent();
            intent.setClass(HomeActivity.this, Main2Activity.class);
            startActivity(intent);
            finish();

        }
    };


    public void onClickMenuAct(View v) {

        // Only shows a fixed toast.
        showToast("备用菜单...");
    }

    //分享到微信
    public void onClickMenuActMall(View v) {
        // Builds the mall_menu popup anchored to the clicked view. The two share items set scene
        // to 0 or 1 and continue to the WeChat share below. xuzhi opens the share settings screen
        // and mallqrcode shows the cached QR image; both leave scene at -1, so nothing is sent.
        PopupMenu.OnMenuItemClickListener d = new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int scene = -1;
                Bitmap thumb = null;
                switch (menuItem.getItemId()) {
                    case R.id.weixinhaoyou:
                        scene = 0;
                        break;
                    case R.id.pengyouquan:
                        scene = 1;
                        break;
                    case R.id.xuzhi:
                        startActivity(new Intent(HomeActivity.this, v2_share_setting.class));
                        break;
                    case R.id.mallqrcode:
                        // 创建alert dialog
                        android.support.v7.app.AlertDialog.Builder builder = null;
                        View promptView = null;

                        builder = new android.support.v7.app.AlertDialog.Builder(context);

                        promptView = getLayoutInflater().inflate(R.layout.alert6, null, false);

                        builder.setView(promptView);
                        builder.setCancelable(false);
                        // The dialog cannot be dismissed by back or outside taps; only the
                        // closewindow view closes it.
                        final android.support.v7.app.AlertDialog alert = builder.create();

                        ImageView wxwebqr = (ImageView) promptView.findViewById(R.id.imageView4);
                        wxwebqr.setImageBitmap(imageCache.getAsBitmap("mallqrcode"));
                        promptView.findViewById(R.id.closewindow).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                alert.dismiss();
                            }
                        });

                        alert.show();

                        break;

                    default:
                        break;
                }

                WXWebpageObject webpage = null;
                WXMediaMessage msg = null;
                // Cached share values are used when present. Otherwise the app logo is the
                // thumbnail, the title is mchname followed by a fixed suffix, and the description
                // repeats the title.
                if (scene >= 0) {
                    // 用WXWebpageObject对象填写要分享的URL
                    thumb = imageCache.getAsBitmap("wx_share_setting_image");
                    String title = imageCache.getAsString("wx_share_setting_title");
                    String desc = imageCache.getAsString("wx_share_setting_jianjie");
                    if (thumb == null) {
                        thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.applogo);
                    }
                    if (title == null || TextUtils.isEmpty(title)) {
                        String mchname = preferences.getString("mchname", "示例应用");
                        title = mchname + "的微信商城";
                    }
                    if (desc == null || TextUtils.isEmpty(desc)) {
                        desc = title;
                    }
                    String url = apiurl.replace("https://","http://");
                    webpage = new WXWebpageObject();
                    webpage.webpageUrl = url;

                    // 用WXWebpageObject对象初始化一个WXMediaMessage对象
                    msg = new WXMediaMessage(webpage);
                    msg.title = title;
                    msg.description = desc;

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument is ignored and thumbData is the
                    // full encoded image.
                    thumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] bytes = baos.toByteArray();

                    msg.thumbData = bytes;

                    // 构造一个Req
                    SendMessageToWX.Req req;
                    req = new SendMessageToWX.Req();
                    req.transaction = String.valueOf(System.currentTimeMillis()); // transaction字段用于唯一标识一个请求
                    req.message = msg;
                    req.scene = scene;
                    wxapi.sendReq(req);
                }
                return true;
            }
        };

        PopupMenu popup = new PopupMenu(HomeActivity.this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.mall_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(d);
        // 通过反射读取PopupMenu内部的弹出帮助对象
        try {
            // Looks up the private mPopup field by name; if the field is absent or inaccessible,
            // the exception is logged and the popup is still shown.
            Field field = popup.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            MenuPopupHelper mHelper = (MenuPopupHelper) field.get(popup);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 显示PopupMenu
        popup.show();
    }



    /**
     * Order matters here. setContentView precedes every view lookup, the token is read before
     * loadHomeData signs it, imageCache is assigned before loadMallQrCode's thread reads it, and
     * placeholder figures are shown before loadHomeData replaces them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        //读取token
        token = preferences.getString("token", "0");
        //设置为竖屏
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //更新检测
        UpdateChecker uc = new UpdateChecker(HomeActivity.this);
        uc.checkUpdate(false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        //初始化缓存
        imageCache = ACache.get(this);
        //登录检测
        check_login();
        // Relies on imageCache having been assigned on the line above.
        loadMallQrCode();
        initTabs();
        // Placeholder figures shown until the server reply arrives.
        showHomeStats("00", "00", "0/0");
        loadHomeData();
        showClerkInfo();
    }

    /**
     * Posts a signed request for the home figures from a new thread. newwork_request_status is 0
     * while waiting and becomes 1 on any successful response, before its content is checked.
     * Because onLocationResolved also calls this method, several requests can be in flight at
     * once.
     */
    public void loadHomeData() {
        newwork_request_status = 0;
        new Thread() {
            public void run() {
                String url = apiurl + "app/load_home_data";
                String phone_imei = getimei();
                String phone_model = Build.MODEL;
                String clerk_id = Integer.toString(preferences.getInt("clerk_id", 0));
                String rand = getTime();
                String mchid = preferences.getString("mchid", "0");

                Map<String, String> params = new HashMap<String, String>();
                params.put("rand", rand);
                params.put("mchid", mchid);
                params.put("clerk_id", clerk_id);
                params.put("imei", phone_imei);
                params.put("device_name", phone_model);
                // Unlike the logout request, the token is among the signed parameters here.
                params.put("token", token);

                String sign = makeSign(params);
                Log.i("salesapp", sign);
                params.put("sign", sign);

                OkHttpClient httpClient = new OkHttpClient.Builder().build();

                new HttpManager(httpClient)
                        .newRequest().url(url).params(params)
                        .tag(this).enqueue(new JsonResponseCallback() {
                    @Override
                    public void onFailure(int i, String s) {
                        Log.i("salesapp", s);
                    }

                    public void onSuccess(int i, JSONObject jsonObject) {
                        newwork_request_status = 1;
                        try {
                            int errcode = jsonObject.getInt("errcode");
                            String errmsg = jsonObject.getString("errmsg");
                            // The server can force a sign-out: logout 1 opens the dialog that
                            // exits the process, and the errcode handling below still runs.
                            if (jsonObject.has("logout")) {
                                int logout = jsonObject.getInt("logout");
                                if (logout == 1) {
                                    showLogoutAlert(errmsg);
                                }
                            }
                            Log.i("salesapp", errmsg);
                            if (errcode == 0) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                // A missing money, xundian or pm key throws JSONException, which
                                // is caught below and leaves the grid unchanged.
                                String totalmoney = data.getString("money");
                                String xundian = data.getString("xundian");
                                String pangming = data.getString("pm");
                                showHomeStats(totalmoney, xundian, pangming);
                                // Read after the grid update, so a reply without mch_update_key
                                // still shows the figures and only skips saving the key.
                                String mch_update_key = jsonObject.getString("mch_update_key");
                                if (!TextUtils.isEmpty(mch_update_key)) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    // Saved under "key" only when non-empty, so an empty value
                                    // keeps the previously stored key.
                                    editor.putString("key", mch_update_key);
                                    editor.commit();
                                }
                            } else {
                                showToast(errmsg);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

        }.start();
    }

    /**
     * 重载返回系统事件
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handles only the back key; every other key goes to the superclass. On the message tab,
        // back steps through web history and, at its start, switches to the first tab. Elsewhere,
        // exiting takes two presses within 2000 ms: a press at time 10000 with lastBackTime 0
        // shows the hint, and a second press at 11500 (1500 ms later) exits.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {

                if ("2".equals(currentTab)) {
                    // Non-null here, because currentTab becomes "2" only in the listener call that
                    // also runs loadMessageTab and assigns webView.
                    if (webView.canGoBack() == true) {
                        webView.goBack();
                    } else {
                        // Returns to the first tab instead of leaving the app.
                        tabHost.setCurrentTab(0);
                    }
                } else {
                    long currentTime = System.currentTimeMillis();//获取系统时间
                    if ((currentTime - lastBackTime) > 2000) {
                        Toast.makeText(HomeActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                        // Only a hinted press updates the time, so a third press after a slow
                        // second press starts a new two-second window.
                        lastBackTime = currentTime;
                    } else {
                        // Finishes every activity in activityList, then lets the superclass handle
                        // the key as well.
                        for (Activity activity : activityList) {
                            activity.finish();
                        }
                        // 关闭所有页面后仍交给系统处理返回键
                        result = super.onKeyUp(keyCode, event);
                    }
                }

            }
            break;
            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }
        return result;

    }
}
