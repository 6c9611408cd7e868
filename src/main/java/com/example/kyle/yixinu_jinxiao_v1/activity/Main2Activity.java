/*
 * Runs the clerk login screen. If a clerk id is already stored it goes straight to HomeActivity;
 * otherwise it offers sign-in with account and password, sign-in with a cached test account, and
 * links to the configuration, registration and password screens. Both sign-in paths build a
 * parameter map and add a sign computed over the other fields. They then post it to apiurl +
 * "app/login_v2" and, on errcode 0, store the clerk profile and token in preferences before
 * opening HomeActivity. The test-account values come from loadRegisterProtocol, which fetches them
 * together with the registerProtocol content into an expiring cache when the screen is created.
 * The handler moves the login button between its loading, done and retry states.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.OkHttpClient;

import com.network.http.client.HttpManager;
import com.network.http.client.response.JsonResponseCallback;
import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.update.UpdateChecker;
import com.example.kyle.yixinu_jinxiao_v1.utils.ACache;
import com.example.kyle.yixinu_jinxiao_v1.utils.RsaSigner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class Main2Activity extends CommonActivity {
    public Button loginButton;
    protected String username;
    protected String password;
    protected String imei;

    private ACache cacheUtil;

    /**
     * Opens zhuceshanghuActivity and finishes this screen, so going back from there does not
     * return to this instance.
     */
    protected View.OnClickListener registerClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            Intent register = new Intent();
            register.setClass(Main2Activity.this, zhuceshanghuActivity.class);
            startActivity(register);
            Main2Activity.this.finish();
        }
    };

    /**
     * The Handler is tied to the thread that creates the activity, so button changes requested
     * from the request callbacks run there. what 1 keeps the button disabled with the done label,
     * and what 2 makes it clickable again.
     */
    final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if (msg.what == 1){
                setButtonState(2, "登录成功");
            }

            if (msg.what == 2){
                setButtonState(1, "登录");
            }
        }
    };

    private Context context;

    /**
     * Fields are checked in order: username, then password, then the inherited apiurl. An empty
     * apiurl shows an alert, and no request is sent.
     */
    protected View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText userEdit = (EditText) findViewById(R.id.login_user);
            EditText pwdEdit = (EditText) findViewById(R.id.login_pwd);

            username = userEdit.getText().toString().trim();
            password = pwdEdit.getText().toString().trim();

            if (TextUtils.isEmpty(username)) {
                Toast.makeText(Main2Activity.this, "请输入业务员账号！", Toast.LENGTH_SHORT).show();
                userEdit.requestFocus();
            } else if (TextUtils.isEmpty(password)) {
                Toast.makeText(Main2Activity.this, "请输入密码！", Toast.LENGTH_SHORT).show();
                pwdEdit.requestFocus();
            }else if (TextUtils.isEmpty(apiurl)) {
                alert(context, "登录配置错误，请重新配置！");
            }else{
                setButtonState(2, "loading..");

                new Thread(){
                    @Override
                    public void run(){
                        String Url = apiurl + "app/login_v2";
                        String rand = getTime();

                        // mchid falls back to "0" when nothing is stored, and that value is sent
                        // as it is.
                        String mchid = preferences.getString("mchid", "0");
                        String username = Main2Activity.this.username;
                        String pwd = password;
                        TelephonyManager telephonyManager =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                        // Without READ_PHONE_STATE no request is sent. The permission is requested
                        // and this attempt ends without waiting for the result.
                        if (ActivityCompat.checkSelfPermission(Main2Activity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(Main2Activity.this, new String[] {Manifest.permission.READ_PHONE_STATE}, 1);

                            // Re-enable the login button so the user can retry after granting the permission
                            Message messageGot = new Message();
                            messageGot.what = 2;
                            handler.sendMessage(messageGot);
                        } else {
                            String IMEI = telephonyManager.getDeviceId();

                            String deviceName = Build.MODEL;

                            HashMap<String, String> data = new HashMap<>();
                            data.put("rand", rand);
                            data.put("mchid", mchid);
                            data.put("username", username);
                            data.put("pwd", pwd);
                            data.put("imei", IMEI);
                            data.put("device_name", deviceName);

                            // The sign is computed before "sign" is put into the map, so it covers
                            // only the six fields. This path uses the one-argument makeSign, while
                            // the test-account path passes its key explicitly.
                            String sign = makeSign(data);
                            Log.i("merchantapp", sign);
                            data.put("sign", sign);

                            OkHttpClient client = new OkHttpClient.Builder().build();
                            new HttpManager(client).newRequest()
                                    .url(Url)
                                    .params(data)
                                    .tag(this)
                                    .enqueue(new JsonResponseCallback() {
                                        @Override
                                        public void onSuccess(int statusCode, JSONObject response) {
                                            Log.i("merchantapp", response.toString());
                                            try {
                                                int errcode = response.getInt("errcode");
                                                String errmsg = response.getString("errmsg");
                                                Log.i("merchantapp", errmsg);
                                                // All puts run before commit, so a missing field or
                                                // a non-numeric id throws before anything is stored,
                                                // and the catch leads to the retry state.
                                                if (errcode == 0){
                                                    String data = response.getString("data");
                                                    JSONObject dataObj = new JSONObject(data);

                                                    SharedPreferences.Editor editor = preferences.edit();

                                                    editor.putString("clerk_name", dataObj.getString("name"));
                                                    editor.putString("clerk_mobile", dataObj.getString("mobile"));
                                                    editor.putString("clerk_username", dataObj.getString("username"));
                                                    editor.putString("clerk_role", dataObj.getString("role"));
                                                    editor.putString("clerk_role_name", dataObj.getString("role_name"));
                                                    // id arrives as a string and is stored as an int.
                                                    // check_login treats 0 as no session, so a clerk
                                                    // whose id is "0" is not forwarded automatically on
                                                    // the next start.
                                                    editor.putInt("clerk_id", Integer.parseInt(dataObj.getString("id")));
                                                    editor.putString("clerk_info", response.getString("clerk_info"));
                                                    editor.putString("token", dataObj.getString("token"));
                                                    // delivery_warehouse is reset to 1 on every
                                                    // successful login.
                                                    editor.putInt("delivery_warehouse", 1);
                                                    editor.commit();



                                                    Message messageGot = new Message();
                                                    messageGot.what = 1;
                                                    handler.sendMessage(messageGot);


                                                    Intent homeActivity = new Intent();
                                                    homeActivity.setClass(Main2Activity.this, HomeActivity.class);
                                                    startActivity(homeActivity);

                                                    Main2Activity.this.finish();
                                                    // Returning skips the what-2 message below, so the
                                                    // button keeps its done state while the screen
                                                    // finishes.
                                                    return;

                                                }else { //异常
                                                    // Any non-zero errcode shows errmsg. Control then
                                                    // falls through to re-enable the button.
                                                    alert(context, errmsg);
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            Message messageGot = new Message();
                                            messageGot.what = 2;
                                            handler.sendMessage(messageGot);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, String rawJsonResponse) {
                                            Message messageGot = new Message();
                                            messageGot.what = 2;
                                            handler.sendMessage(messageGot);

                                            Log.i("merchantapp", rawJsonResponse);
                                        }
                                    });
                        }
                    }
                }.start();
            }
        }
    };

    /**
     * 加签
     */
    public String makeSign(HashMap<String, String> data, String key) {

        // Sorts the keys in String natural order (case-sensitive, by UTF-16 code unit) and joins
        // them as key=value pairs separated by &. It then drops the trailing & and returns md5 of
        // key followed by that string. Example: {rand=5, mchid=7} with key K gives md5("K" +
        // "mchid=7&rand=5"). A null value becomes the text null. The map needs at least one entry,
        // because for an empty map position is -1 and the substring call throws.
        Set set = data.keySet();
        List<String> keyList = new ArrayList<String>(set);

        String url = "";
        Collections.sort(keyList);
        String key_temp;
        String value_temp;
        for (int a = 0; a < keyList.size(); a++) {
            key_temp = keyList.get(a);
            value_temp = data.get(keyList.get(a));

            url += key_temp + "=" + value_temp + "&";
        }

        int position = url.length() - 1;
        String urlString = TextUtils.substring(url, 0, position);

        url = md5(key+urlString);

        return url;
    }


    /**
     * Fetches only when registerProtocol is missing from the cache, so after a successful fetch
     * further calls do nothing until that entry expires.
     */
    public void loadRegisterProtocol(){
        String registerProtocol = cacheUtil.getAsString("registerProtocol");
        if (registerProtocol == null) {
            new Thread() {
                @Override
                public void run() {
                    OkHttpClient client = new OkHttpClient.Builder().build();
                    HttpManager httpClientBuilder = new HttpManager(client);

                    String rand = getTime();

                    HashMap<String, String> data = new HashMap<>();
                    data.put("type", "cache");
                    data.put("rand", rand);

                    //签名
                    RsaSigner rsaSigner = new RsaSigner();
                    // This request is signed with RsaSigner over createLinkString of its two
                    // fields, not with makeSign as the login requests are.
                    String signStr = rsaSigner.signData(createLinkString(data), rsaSigner.privateKeyBase64);// 签名后的字符串
                    data.put("sign", signStr);

                    httpClientBuilder.newRequest()
                            .url("https://api.mch.merchantapp.example/getcontent/registerProtocol")
                            .params(data)
                            .tag(this)
                            .enqueue(new JsonResponseCallback() {
                                @Override
                                public void onSuccess(int statusCode, JSONObject response) {
                                    Log.i("merchantapp", response.toString());
                                    try {
                                        int errcode = response.getInt("errcode");
                                        String errmsg = response.getString("errmsg");
                                        Log.i("merchantapp", errmsg);

                                        // On errcode 0 the content and the five testAccount values
                                        // are cached with the same lifetime argument, 60*60*2 =
                                        // 7200, so they expire together and tiyanzhanghao reads
                                        // them back. If a testAccount field is missing, getString
                                        // throws after registerProtocol is already cached. The
                                        // test-account entries then stay absent until that entry
                                        // expires.
                                        if (errcode == 0) {
                                            String data = response.getString("data");
                                            cacheUtil.put("registerProtocol", data, 60 * 60 * 2);

                                            String testAccount_mchid = response.getString("testAccount_mchid");
                                            String testAccount_username = response.getString("testAccount_username");
                                            String testAccount_pwd = response.getString("testAccount_pwd");
                                            String testAccount_apiurl = response.getString("testAccount_apiurl");
                                            String testAccount_key = response.getString("testAccount_key");

                                            cacheUtil.put("testAccount_key", testAccount_key, 60 * 60 * 2);
                                            cacheUtil.put("testAccount_mchid", testAccount_mchid, 60 * 60 * 2);
                                            cacheUtil.put("testAccount_username", testAccount_username, 60 * 60 * 2);
                                            cacheUtil.put("testAccount_pwd", testAccount_pwd, 60 * 60 * 2);
                                            cacheUtil.put("testAccount_apiurl", testAccount_apiurl, 60 * 60 * 2);

                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, String rawJsonResponse) {
                                    // A failure is only logged. Nothing is cached, so the next
                                    // call to this method fetches again.
                                    Log.i("merchantapp", rawJsonResponse);
                                }
                            });
                }
            }.start();
        }
    }


    /**
     * type 1 makes the login button clickable with the given text. type 2 makes it unclickable
     * first and then greys it. Any other type leaves it unchanged.
     */
    public void setButtonState(int type, String text){
        if (type == 1){
            loginButton.setBackgroundColor(Color.parseColor("#FF248DF8"));
            loginButton.setTextColor(Color.parseColor("#ffffff"));
            loginButton.setText(text);
            loginButton.setClickable(true);
        }else if (type == 2){
            loginButton.setClickable(false);
            loginButton.setBackgroundColor(Color.parseColor("#c7c7c7"));
            loginButton.setTextColor(Color.parseColor("#444444"));
            loginButton.setText(text);
        }
    }

    /**
     * Opens LoginconfigActivity and finishes this screen. That screen starts a new Main2Activity
     * when it leaves.
     */
    protected View.OnClickListener configClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent LoginConfig = new Intent();
            LoginConfig.setClass(Main2Activity.this, LoginconfigActivity.class);
            startActivity(LoginConfig);

            Main2Activity.this.finish();
        }
    };

    /**
     * Wires the three clickable views, so it must run after setContentView.
     */
    public void initViews() {
        TextView config = (TextView) findViewById(R.id.login_config);
        config.setOnClickListener(configClickListener);

        loginButton = (Button) findViewById(R.id.login_btn);
        loginButton.setOnClickListener(loginClickListener);

        TextView shanghuzhuce = (TextView) findViewById(R.id.shanghuzhuce);
        shanghuzhuce.setOnClickListener(registerClickListener);

    }

    /**
     * A stored clerk_id other than the default 0 counts as an existing session: HomeActivity is
     * opened and this screen finishes. Otherwise the login form stays.
     */
    @Override
    public void check_login(){
        int clerk_id = preferences.getInt("clerk_id", 0);
        if (clerk_id != 0){
            Intent homeActivity = new Intent();
            homeActivity.setClass(Main2Activity.this, HomeActivity.class);
            startActivity(homeActivity);

            Main2Activity.this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //设置竖屏
        // cacheUtil must be set before loadRegisterProtocol, which reads it on this thread before
        // deciding whether to fetch.
        cacheUtil = ACache.get(this);
        // Any cached mallqrcode entry is cleared each time this screen is created.
        if (cacheUtil.getAsObject("mallqrcode") != null) {
            cacheUtil.remove("mallqrcode");
        }

        loadRegisterProtocol();
        // 调用更新方法
        UpdateChecker updateChecker = new UpdateChecker(this);
        updateChecker.checkUpdate(false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;

        // The config link shows the stored merchant name, or the default text when none has been
        // saved.
        String mchname = preferences.getString("mchname", "配置商户号");

        TextView config = (TextView) findViewById(R.id.login_config);
        config.setText(mchname);

        // initViews runs before check_login, which may open HomeActivity and finish this screen at
        // once. By then the protocol fetch and the update check have already been started.
        initViews();
        check_login();

        // 判断GPS是否已开
        isOpenGps(context);
        // Neither login path reads this field: the form login asks TelephonyManager directly, and
        // tiyanzhanghao calls getimei again.
        imei = getimei();
    }

    /**
     * Signs in with the test account cached by loadRegisterProtocol, using a local cacheUtil. Only
     * mchid, username and pwd are checked, while apiurl and key are written as found. The stored
     * mchid, apiurl and key are overwritten before the request is sent, so the configuration stays
     * on the test merchant even if the login fails.
     */
    public void tiyanzhanghao(View v){
        final ACache cacheUtil = ACache.get(this);
        final String rand = getTime();
        final String mchid = cacheUtil.getAsString("testAccount_mchid");
        final String username = cacheUtil.getAsString("testAccount_username");
        final String pwd = cacheUtil.getAsString("testAccount_pwd");
        final String apiurl = cacheUtil.getAsString("testAccount_apiurl");
        final String key = cacheUtil.getAsString("testAccount_key");

        if (!TextUtils.isEmpty(mchid) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(pwd)){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("mchid", mchid);
            editor.putString("apiurl", apiurl);
            editor.putString("key", key);
            editor.commit();

            // Unlike the form login, this path never changes the login button's state.
            new Thread(){
                @Override
                public void run(){
                    String Url = apiurl + "app/login_v2";

                    String IMEI = getimei();
                    String deviceName = Build.MODEL;

                    HashMap<String, String> data = new HashMap<>();
                    data.put("rand", rand);
                    data.put("mchid", mchid);
                    data.put("username", username);
                    data.put("pwd", pwd);
                    data.put("imei", IMEI);
                    data.put("device_name", deviceName);

                    // Signed with the test account's key through the two-argument makeSign, before
                    // "sign" is added to the map.
                    String sign = makeSign(data, key);
                    Log.i("merchantapp", sign);
                    data.put("sign", sign);

                    OkHttpClient client = new OkHttpClient.Builder().build();
                    new HttpManager(client).newRequest()
                            .url(Url)
                            .params(data)
                            .tag(this)
                            .enqueue(new JsonResponseCallback() {
                                @Override
                                public void onSuccess(int statusCode, JSONObject response) {
                                    // newwork_request_status is set to 1 in both callbacks, before
                                    // the body is examined.
                                    newwork_request_status = 1;
                                    Log.i("merchantapp", response.toString());
                                    try {
                                        int errcode = response.getInt("errcode");
                                        String errmsg = response.getString("errmsg");
                                        Log.i("merchantapp", errmsg);
                                        // Writes the same profile keys as the form login except
                                        // clerk_mobile. A clerk_mobile saved by an earlier login
                                        // therefore stays in preferences.
                                        if (errcode == 0){
                                            String data = response.getString("data");
                                            JSONObject dataObj = new JSONObject(data);

                                            SharedPreferences.Editor editor = preferences.edit();

                                            editor.putString("clerk_name", dataObj.getString("name"));
                                            editor.putString("clerk_username", dataObj.getString("username"));
                                            editor.putString("clerk_role", dataObj.getString("role"));
                                            editor.putString("clerk_role_name", dataObj.getString("role_name"));
                                            editor.putInt("clerk_id", Integer.parseInt(dataObj.getString("id")));
                                            editor.putString("clerk_info", response.getString("clerk_info"));
                                            editor.putString("token", dataObj.getString("token"));
                                            editor.putInt("delivery_warehouse", 1);
                                            editor.commit();

                                            Intent homeActivity = new Intent();
                                            homeActivity.setClass(Main2Activity.this, HomeActivity.class);
                                            startActivity(homeActivity);

                                            Main2Activity.this.finish();
                                        }else if (errcode == 1) { //异常
                                            alert(context, errmsg);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, String rawJsonResponse) {
                                    newwork_request_status = 1;
                                    Log.i("merchantapp", rawJsonResponse);
                                }
                            });
                }
            }.start();


        }else {
            // Shown when the cache holds no usable test account, for example before
            // loadRegisterProtocol has succeeded or after its entries expire.
            alert(context, "体验账号错误，暂时无法登录！");
        }
    }

    /**
     * Opens v2_findpwd without finishing, so going back returns to this login screen.
     */
    public void wangjimima(View v){
        Intent findpwdActivity = new Intent();
        findpwdActivity.setClass(Main2Activity.this, v2_findpwd.class);
        startActivity(findpwdActivity);
    }
}
