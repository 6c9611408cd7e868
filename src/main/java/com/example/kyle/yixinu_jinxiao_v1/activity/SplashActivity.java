/*
 * A launch screen that starts two background fetches of server content into ACache and goes
 * straight on to Main2Activity without waiting for them. The register-protocol fetch is signed and
 * runs only when that cache entry is absent. It stores the protocol and the test-account fields.
 * The app-update fetch runs on every launch, is unsigned, and stores version, url, name and force.
 * Both callbacks write through the shared cache field that loadConfig sets.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.OkHttpClient;

import com.network.http.client.HttpManager;
import com.network.http.client.response.JsonResponseCallback;
import com.example.kyle.yixinu_jinxiao_v1.utils.ACache;
import com.example.kyle.yixinu_jinxiao_v1.utils.RsaSigner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Opened in loadConfig before either request starts, so both callbacks write to the same
     * cache.
     */
    private ACache cache;
    private Context context=this;

    // 按键名排序拼接成 key=value&... 形式（跳过 sign），用于签名
    public String buildSignString(HashMap<String,String> params){
        // Keys are sorted and joined as key=value with '&', skipping "sign". For example,
        // {type=cache, rand=123} gives "rand=123&type=cache".
        String buffer="";
        Set<String> set=params.keySet();
        List<String> list=new ArrayList<>(set);
        Collections.sort(list);
        for(int i=0;i<list.size();i++){
            if(TextUtils.equals(list.get(i), "sign"))continue;

            buffer+=list.get(i)+"="+params.get(list.get(i))+"&";
        }
        // Drops the trailing '&'. At least one key other than "sign" must be present, otherwise
        // the end index is -1.
        return TextUtils.substring(buffer, 0, buffer.length()-1);
    }
    /**
     * Starts the two config fetches on their own threads and returns at once; results arrive later
     * through JsonResponseCallback.
     */
    public void loadConfig(){
        cache=ACache.get(this);
        // A null value means the protocol was never stored or its cache lifetime has passed, and
        // only then is it fetched again.
        if(cache.getAsString("registerProtocol")==null){
            new Thread(){
                @Override
                public void run() {
                    OkHttpClient httpClient = new OkHttpClient.Builder().build();

                    HttpManager mAsyncHttpClient = new HttpManager(httpClient);



                    HashMap<String,String> params=new HashMap<String, String>();
                    params.put("type","cache");
                    // rand is the current Unix time in seconds, from currentTimestamp.
                    params.put("rand",currentTimestamp());
                    RsaSigner rsaSigner=new RsaSigner();
                    String singStr=buildSignString(params);
                    // The signature of the sorted string is added under "sign" after the string is
                    // built, so it does not sign itself.
                    params.put("sign",rsaSigner.signData(singStr,rsaSigner.privateKeyBase64));

                    mAsyncHttpClient.newRequest().url("https://api.merchant.example/getcontent/registerProtocol")
                            .params(params)
                            .tag(this)
                            .enqueue(new JsonResponseCallback() {
                                @Override
                                public void onSuccess(int statusCode, JSONObject response) {
                                    try {
                                        int errcode=response.getInt("errcode");
                                        String errmsg=response.getString("errmsg");
                                        Log.i("merchantapp",errmsg);
                                        if(errcode==0){
                                            String registerProtocol=response.getString("data");
                                            // The protocol is stored before the test-account
                                            // fields are read. If any of those fields is missing,
                                            // the protocol stays cached while none of the
                                            // test-account keys are written.
                                            cache.put("registerProtocol", registerProtocol,7200);
                                            String testAccount_mchid=response.getString("testAccount_mchid");
                                            String testAccount_username=response.getString("testAccount_username");
                                            String testAccount_pwd=response.getString("testAccount_pwd");
                                            String testAccount_apiurl=response.getString("testAccount_apiurl");
                                            String testAccount_key=response.getString("testAccount_key");

                                            // Each test-account value uses the same lifetime
                                            // argument, 7200, as the protocol.
                                            cache.put("testAccount_key",testAccount_key,7200);
                                            cache.put("testAccount_mchid",testAccount_mchid,7200);
                                            cache.put("testAccount_username",testAccount_username,7200);
                                            cache.put("testAccount_pwd",testAccount_pwd,7200);
                                            cache.put("testAccount_apiurl",testAccount_apiurl,7200);
                                        }

                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                }
                                @Override
                                public void onFailure(int statusCode, String responseString) {
                                    Log.i("merchantapp",responseString);
                                }


                            });
                }
            }.start();

        }
        new Thread(){
            @Override
            public void run() {
                // The update check has no signature and sends only type=cache, and it is not
                // skipped when cache entries exist.
                OkHttpClient httpClient = new OkHttpClient.Builder().build();

                HttpManager mAsyncHttpClient = new HttpManager(httpClient);



                HashMap<String,String> params=new HashMap<String, String>();
                params.put("type","cache");

                mAsyncHttpClient.newRequest().url("https://api.merchant.example/getcontent/appupdate")
                        .params(params)
                        .tag(this)
                        .enqueue(new JsonResponseCallback() {
                            @Override
                            public void onSuccess(int statusCode, JSONObject response) {
                                Log.i("merchantapp",response.toString());
                                try {
                                    int errcode=response.getInt("errcode");
                                    String errmsg=response.getString("errmsg");
                                    Log.i("merchantapp",errmsg);
                                    if(errcode==0){
                                        // All four fields are read before any put, so a missing
                                        // field leaves none of the update keys written.
                                        String version=response.getString("version");
                                        String url=response.getString("url");
                                        String name=response.getString("name");
                                        String force=response.getString("force");
                                        // The update entries use a lifetime argument of 86400,
                                        // longer than the 7200 used for the protocol.
                                        cache.put("appupdate_version", version, 86400);
                                        cache.put("appupdate_url", url, 86400);
                                        cache.put("appupdate_name", name, 86400);
                                        cache.put("appupdate_force", force, 86400);
                                        Log.i("merchantapp_appupdate",version);
                                        Log.i("merchantapp_url",url);
                                    }

                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                            @Override
                            public void onFailure(int statusCode, String responseString) {

                            }


                        });
            }
        }.start();
    }
    /**
     * Returns whole seconds since the epoch as a decimal string; the division by 1000 drops the
     * milliseconds.
     */
    public String currentTimestamp() {
        long ts = System.currentTimeMillis()/1000;

        return String.valueOf(ts);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadConfig();


        // Main2Activity starts right away, so screens that read these cache keys may run before
        // the fetches finish.
        Intent intent = new Intent(this, Main2Activity.class);
        startActivity(intent);
        finish();
    }
}
