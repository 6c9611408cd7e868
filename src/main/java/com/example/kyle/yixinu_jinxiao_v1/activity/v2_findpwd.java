/*
 * Runs a password-recovery screen in two steps, first requesting an SMS code for an 11-digit phone
 * number and then submitting that code with a new password. Each step validates its input on the
 * main thread, locks its button, then builds and signs the request on a new thread. Results come
 * back as message codes to messageHandler, which changes the buttons on the main thread. Code 4
 * starts a 120 s countdown on the send button and code 5 re-enables it. Code 2 locks the submit
 * button with a success label and code 3 re-enables it. On success, saveConfigAndShowInfo writes
 * the returned merchant config to preferences and shows a dialog that can copy the details or move
 * on to Main2Activity.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.OkHttpClient;

import com.network.http.client.HttpManager;
import com.network.http.client.builder.RequestBuilder;
import com.network.http.client.response.JsonResponseCallback;
import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.utils.RsaSigner;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class v2_findpwd extends CommonActivity {

    /**
     * Bound in onCreate; startCountdown and setButtonState with button 2 restyle it.
     */
    public Button sendCodeButton;
    public Button submitButton;
    /**
     * Set to this activity in onCreate and used as the context for alerts and the result dialog,
     * so onCreate must run before either click handler.
     */
    public Context appContext; //上下文对象

    /**
     * A Handler built without a Looper binds to the thread that creates it, which is the main
     * thread for an activity field. That is what lets the network callbacks update buttons here.
     * Codes 2 and 3 drive the submit button, 4 and 5 drive the send button, and any other code is
     * ignored.
     */
    final Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {

            // Sent only after the submit request returns errcode 0.
            if(msg.what == 2)
            {
                //锁定提交按钮并显示成功
                setButtonState(1,2,"\u5bc6\u7801\u627e\u56de\u6210\u529f");
            }

            if(msg.what == 3)
            {
                //重置提交按钮状态
                setButtonState(1,1,"\u63d0\u4ea4\u8d44\u6599");
            }

            if(msg.what == 4)
            {
                //开始倒计时
                startCountdown() ;
            }

            if(msg.what == 5)
            {
                //重置发送验证码按钮状态
                setButtonState(2,1,"\u53d1\u9001\u9a8c\u8bc1\u7801");
            }

        }
    } ;

    /**
     * 保存找回密码后获取到的配置信息 且 显示
     * @param apidata 接口返回的 data 字段
     */
    private void saveConfigAndShowInfo(String apidata)
    {
        // The defaults stay empty if parsing fails, and each placeholder is then replaced with an
        // empty string. For example, if "tel" is missing, shangjiaName is already set but tel,
        // mchId and apiKey stay "".
        String shangjiaName = "";
        String tel = "";
        String apiKey ="";
        String mchId = "";

        try
        {
            JSONObject json = new JSONObject(apidata);
            // All four preference keys are committed together, and only if all four getString
            // calls succeed. A missing "key" throws before commit, so nothing is written.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("mchid", json.getString("mchid"));
            editor.putString("mchname", json.getString("mchname"));
            editor.putString("apiurl", json.getString("apiurl"));
            editor.putString("key", json.getString("key"));
            // commit writes synchronously, so the values are stored before the dialog can send the
            // user on to Main2Activity.
            editor.commit();

            // The dialog reads adminpath, tel, mchid and verify, which is a different set of keys
            // from the four stored above.
            shangjiaName = json.getString("adminpath");
            tel = json.getString("tel");
            mchId = json.getString("mchid");
            apiKey= json.getString("verify");

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder(appContext);

        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.alert5, null, false);
        //pass the layout to the dialogBuilder
        alert_dialog_builder.setView(dialogView);

        //disable the back button to dismiss dialog
        alert_dialog_builder.setCancelable(false);
        // Not cancelable, so the back button does not close it and only bt3 dismisses it.
        final AlertDialog dialog = alert_dialog_builder.create();

        /** 替换各行中的占位符 ### **/
        TextView t1 = (TextView)dialogView.findViewById(R.id.textview_t1);
        // Each of the four TextViews holds layout text with a ### placeholder. replace swaps every
        // occurrence, and text without ### is left unchanged.
        String content1 = t1.getText().toString();
        content1 = content1.replace("###",shangjiaName);
        t1.setText(content1);

        TextView t2 = (TextView)dialogView.findViewById(R.id.textview_t2);
        String content2 = t2.getText().toString();
        content2 = content2.replace("###",tel);
        t2.setText(content2);

        TextView t3 = (TextView)dialogView.findViewById(R.id.textview_t3);
        String content3 = t3.getText().toString();
        content3 = content3.replace("###",mchId);
        t3.setText(content3);

        TextView t4 = (TextView)dialogView.findViewById(R.id.textview_t4);
        String content4 = t4.getText().toString();
        content4 = content4.replace("###",apiKey);
        t4.setText(content4);



        // Joins the four substituted lines, each ending in a newline, so the copied text has four
        // lines in the same order as the dialog.
        final String summary =
                "" + content1 + "\n" +
                "" + content2 + "\n" +
                "" + content3 + "\n" +
                "" + content4 + "\n";


        dialogView.findViewById(R.id.bt2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /**将字符串拷贝到剪贴板**/
                //得到剪贴板管理器
                ClipboardManager cmb = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                // The clip label is empty and only the text matters. Clicking again copies the
                // same summary again.
                cmb.setPrimaryClip(ClipData.newPlainText("", summary));
                ((Button)dialogView.findViewById(R.id.bt2)).setText("\u5df2\u590d\u5236");

            }
        });


        dialogView.findViewById(R.id.bt3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before leaving, and finish removes this screen so back from
                // Main2Activity does not return here.
                dialog.dismiss();
                startActivity(new Intent(v2_findpwd.this, Main2Activity.class));
                v2_findpwd.this.finish();
            }
        });
        dialog.show();
    }

    /**
     * 启动发送验证码按钮倒计时
     */
    public void startCountdown()
    {
        // Runs for 120000 ms with a tick every 1000 ms. It is started only on the main thread
        // through code 4.
        new CountDownTimer(120000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Converts the remaining time to whole seconds minus one. The first tick at about
                // 120000 ms shows 119, and a tick at about 1000 ms shows 0.
                int time = (int) (Math.round(millisUntilFinished / 1000.00) - 1);
                sendCodeButton.setText(String.valueOf(time) + "s\u540e\u91cd\u65b0\u53d1\u9001");

                // Locks the button again on every tick, so it stays unclickable for the whole
                // countdown.
                sendCodeButton.setClickable(false);
                sendCodeButton.setBackgroundColor(Color.parseColor("#c7c7c7"));
                sendCodeButton.setTextColor(Color.parseColor("#444444"));
            }

            @Override
            public void onFinish() {

                // Restores the same active colors as setButtonState(2,1), but with its own label
                // and without going through the handler.
                sendCodeButton.setBackgroundColor(Color.parseColor("#FF248DF8"));
                sendCodeButton.setTextColor(Color.parseColor("#ffffff"));
                sendCodeButton.setText("\u91cd\u65b0\u53d1\u9001");

                sendCodeButton.setClickable(true);
            }
        }.start();
    }

    /**
     * 设置button 状态
     * @param button 1提交按钮                  2发送验证码按钮
     * @param state 1激活 2锁定
     * @param text 按钮的内容
     */
    public void setButtonState(int button, int state, String text)
    {

        // Only button 1 or 2 with state 1 or 2 change anything. Any other combination leaves both
        // buttons as they are.
        switch (button) {
            case 1:
                if (state == 1) { //激活
                    // Active style: blue background, white text and clickable. The locked branch
                    // uses the grey pair and makes the button unclickable.
                    submitButton.setBackgroundColor(Color.parseColor("#FF248DF8"));
                    submitButton.setTextColor(Color.parseColor("#ffffff"));
                    submitButton.setText(text);
                    submitButton.setClickable(true);
                } else if (state == 2) {//锁定
                    submitButton.setClickable(false);
                    submitButton.setBackgroundColor(Color.parseColor("#c7c7c7"));
                    submitButton.setTextColor(Color.parseColor("#444444"));
                    submitButton.setText(text);
                }
                break;
            // The last case, so no break is needed after it.
            case 2:
                if (state == 1) {
                    sendCodeButton.setBackgroundColor(Color.parseColor("#FF248DF8"));
                    sendCodeButton.setTextColor(Color.parseColor("#ffffff"));
                    sendCodeButton.setText(text);
                    sendCodeButton.setClickable(true);
                } else if (state == 2) {//锁定
                    sendCodeButton.setClickable(false);
                    sendCodeButton.setBackgroundColor(Color.parseColor("#c7c7c7"));
                    sendCodeButton.setTextColor(Color.parseColor("#444444"));
                    sendCodeButton.setText(text);
                }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_findpwd);
        // Later handlers use appContext for alerts and the dialog, so it is assigned here before
        // any click can arrive.
        appContext = this;

        //初始化组件
        sendCodeButton = (Button)findViewById(R.id.button_sendmsg);
        // Both fields must be bound before setButtonState or startCountdown runs, or those calls
        // will fail on a null button.
        submitButton   = (Button)findViewById(R.id.tijiaoziliao);

    }

    /**
     * 提交资料点击事件处理
     */
    public void submit(View v)
    {
        /*******shanghuming**********/
        EditText shanghuming_text = (EditText)findViewById(R.id.shanghumingcheng);
        Matcher match_shm = Pattern.compile("^[\\u4e00-\\u9fa5|0-9|a-z|A-Z]{2,18}$")
                .matcher(shanghuming_text.getText().toString());
        if(!match_shm.matches())
        {
        }
        final String mchname = shanghuming_text.getText().toString();

        /*******shoujihao**********/
        EditText shoujihao_text = (EditText)findViewById(R.id.shoujihaoma);
        // Requires exactly 11 ASCII digits, so 10 or 12 digits fail. On failure it alerts and
        // returns before anything is locked.
        Matcher match_shjh = Pattern.compile("^[0-9]{11}$")
                .matcher(shoujihao_text.getText().toString());
        if(!match_shjh.matches())
        {
            alert(appContext,"\u624b\u673a\u53f7\u7801\u4e0d\u7b26\u5408\u683c\u5f0f\uff01");
            return;
        }
        final String mobile = shoujihao_text.getText().toString();

        /*******duanxinyanzhengma**********/
        EditText duanxinyanzhengma_text = (EditText)findViewById(R.id.duanxinyanzhengma);
        // The SMS code must be exactly 6 digits.
        Matcher match_dxyzm = Pattern.compile("^[0-9]{6}$")
                .matcher(duanxinyanzhengma_text.getText().toString());
        if(!match_dxyzm.matches())
        {
            alert(appContext,"\u77ed\u4fe1\u9a8c\u8bc1\u7801\u4e0d\u7b26\u5408\u683c\u5f0f\uff01");
            return;
        }
        final String code = duanxinyanzhengma_text.getText().toString();

        /*******denglumima**********/
        EditText denglumima_text = (EditText)findViewById(R.id.denglumima);
        // Requires at least 6 characters of any kind except line terminators, which . does not
        // match.
        Matcher match_dlmm = Pattern.compile("^.{6,}$")
                .matcher(denglumima_text.getText().toString());
        if(!match_dlmm.matches())
        {
            alert(appContext,"\u8bf7\u8bbe\u7f6e\u4e00\u4e2a6\u4f4d\u4ee5\u4e0a\u7684\u5bc6\u7801\uff01");
            return;
        }

        EditText denglumima2_text = (EditText)findViewById(R.id.denglumima2);
        // TextUtils.equals compares the text contents. A mismatch alerts and stops before the
        // button is locked.
        if(!TextUtils.equals(denglumima_text.getText().toString(), denglumima2_text.getText().toString()))
        {
            alert(appContext,"\u4e24\u6b21\u5bc6\u7801\u8f93\u5165\u4e0d\u4e00\u81f4\uff01");
            return;
        }
        final String pwd = denglumima_text.getText().toString();


        // Locks the submit button before the thread starts, so repeated taps cannot start a second
        // request. It stays locked until a code 2 or code 3 message arrives.
        setButtonState(1, 2, "loading..");


        // Builds, signs and sends the request off the main thread. Button changes from here go
        // through messageHandler.
        new Thread()
        {
            @Override
            public void run() {

                String device_name = android.os.Build.MODEL;   // 获取设备型号，如MI2SC

                HashMap<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("device_name", device_name);
                paramsMap.put("mobile", mobile);
                paramsMap.put("mchname", mchname);
                paramsMap.put("code", code);
                paramsMap.put("pwd", pwd);
                // rand comes from the inherited getTime and is included in the signed parameters.
                String rand = getTime();
                paramsMap.put("rand", rand);

                RsaSigner rsa = new RsaSigner();
                // Signs the string that createLinkString builds from the map before sign is added,
                // so the signature covers every parameter except itself.
                String sign = rsa.signData(createLinkString(paramsMap), rsa.privateKeyBase64);
                paramsMap.put("sign", sign);

                OkHttpClient client = new OkHttpClient.Builder().build();
                RequestBuilder manager = new HttpManager(client).newRequest();
                String api_url = "https://api.merchant.example/verify/findpwdverifycode";
                manager.url(api_url).params(paramsMap).tag(this).enqueue(new JsonResponseCallback() {

                    // A transport failure sends code 3, which restores the submit button with its
                    // default label.
                    @Override
                    public void onFailure(int i, String e) {
                        Message msg = new Message();
                        msg.what = 3;
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onSuccess(int t, final JSONObject j)
                    {
                        try
                        {
                            int errcode = j.getInt("errcode");
                            String errmsg = j.getString("errmsg");

                            // On errcode 0 it sends code 2 first, then passes the data field to
                            // saveConfigAndShowInfo.
                            if (errcode == 0)
                            {
                                Message msg = new Message();
                                msg.what = 2;
                                messageHandler.sendMessage(msg);

                                String data = j.getString("data");
                                saveConfigAndShowInfo(data);
                            }
                            else
                            {
                                // Shows the server's errmsg and then sends code 3 so the user can
                                // correct the form and submit again.
                                alert(v2_findpwd.this, errmsg);
                                //重置提交按钮状态
                                Message msg = new Message();
                                msg.what = 3;
                                messageHandler.sendMessage(msg);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }.start();
    }

    /**
     * 发送短信验证按钮点击事件处理
     */
    public void button_sendmsg_action(View v)
    {
        // Reads the same phone field that submit validates, with the same 11-digit rule.
        EditText shoujihao_text = (EditText)findViewById(R.id.shoujihaoma);

        Matcher match_shjh = Pattern.compile("^[0-9]{11}$")
                .matcher(shoujihao_text.getText().toString());
        if(!match_shjh.matches())
        {
            alert(appContext,"\u624b\u673a\u53f7\u7801\u4e0d\u7b26\u5408\u683c\u5f0f\uff01");
            return;
        }

        final String mobile = shoujihao_text.getText().toString();

        // The button stays locked until a message arrives. Code 4 on success keeps it locked for
        // the 120 s countdown, and code 5 on failure or a nonzero errcode re-enables it.
        setButtonState(2, 2, "loading..");

        // Network work runs on a new thread, as in submit.
        new Thread()
        {
            @Override
            public void run() {

                // The IMEI comes from the inherited getimei and is sent along with the device
                // model.
                String imei = getimei();    // 获取IMEI码
                String device_name = android.os.Build.MODEL;   // 获取设备型号，如MI2SC

                HashMap<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("device_name", device_name);
                paramsMap.put("imei", imei);
                paramsMap.put("mobile", mobile);
                // The fixed check value tells this endpoint which SMS flow is being requested. It
                // is signed with the other parameters.
                paramsMap.put("check", "mobile_change_passwd");
                String rand = getTime();
                paramsMap.put("rand", rand);
                RsaSigner rsa = new RsaSigner();
                String sign = rsa.signData(createLinkString(paramsMap), rsa.privateKeyBase64);
                // As in submit, sign is added after signing, so it is not part of the signed
                // string.
                paramsMap.put("sign", sign);

                OkHttpClient client = new OkHttpClient.Builder().build();

                RequestBuilder manager = new HttpManager(client).newRequest();

                String api_url = "https://api.merchant.example/verify/mch_reg_send_sms";
                manager.url(api_url).params(paramsMap).tag(this).enqueue(new JsonResponseCallback() {

                    @Override
                    public void onFailure(int i, String e) {
                        //重置发送验证码按钮状态
                        Message msg = new Message();
                        // A transport failure sends code 5, which restores the send button so the
                        // user can retry.
                        msg.what = 5;
                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onSuccess(int t, final JSONObject j)
                    {
                        try
                        {
                            int errcode = j.getInt("errcode");
                            String errmsg = j.getString("errmsg");

                            if(errcode == 0)
                            {
                                //开始倒计时
                                Message msg = new Message();
                                msg.what = 4;
                                messageHandler.sendMessage(msg);
                                // The server's errmsg is shown as a toast even on success.
                                showToast(errmsg);
                            }
                            else
                            {
                                //重置发送验证码按钮状态
                                Message msg = new Message();
                                msg.what = 5;
                                messageHandler.sendMessage(msg);
                                // Sends code 5 before the alert, so the button is usable again
                                // once the alert closes.
                                alert(v2_findpwd.this, errmsg);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }.start();

    }
}
