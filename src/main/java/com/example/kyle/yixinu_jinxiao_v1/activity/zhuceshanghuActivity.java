/*
 * Runs a merchant sign-up form. On start it shows a cached agreement dialog, fills the address
 * fields from a location fix, requests an SMS code, submits the form, and then stores and shows
 * the account details the server returns. Each network action first validates input on the UI
 * thread and greys out its button. It then builds a parameter map on a new thread, adds an RSA
 * signature over the linked parameters and enqueues a request. The callbacks mostly report back
 * through the shared handler with message codes that restore, relabel or count down the buttons,
 * so initViews must have set both button fields before any request starts. The back key, the GPS
 * prompt and the dialogs' leave buttons all start Main2Activity and finish this screen.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.OkHttpClient;

import com.network.http.client.builder.RequestBuilder;
import com.network.http.client.HttpManager;
import com.network.http.client.response.JsonResponseCallback;
import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.utils.RsaSigner;
import com.example.kyle.yixinu_jinxiao_v1.utils.ACache;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class zhuceshanghuActivity extends LocationActivity {
    /**
     * Holds the activity itself; it serves as the context for the dialogs and intents built inside
     * anonymous listeners, where a bare this would mean the listener.
     */
    public Context context2 = this;

    public Button smsButton;
    public Button submitButton;

    /**
     * A Handler built with no looper argument binds to the thread that constructs it, here the
     * activity's thread. Network callbacks post codes to it: 2 relabels the submit button and
     * leaves it disabled, 3 re-enables submit, 4 starts the SMS countdown and 5 re-enables the SMS
     * button. Other codes are ignored.
     */
    final Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {

    /*
    1：提交资料按钮
    2：验证码按钮
     */
            // 注册成功
            if (msg.what == 2)
                setButtonState(1,2,"注册成功");

            // 提交资料
            if (msg.what == 3)
                setButtonState(1,1,"提交资料");
            // 起动验证码计时
            if (msg.what == 4)
                startCountdown();
    /*
    启用验证码按钮
     */
            if (msg.what == 5)
                setButtonState(2,1,"发送验证码");
        }
    };


    // 保存注册返回的商户信息，并显示账号信息对话框
    private void showRegisterResult(String data) {
        // Each field defaults to an empty string, so if parsing fails partway, the remaining ###
        // placeholders are replaced with nothing rather than left in place.
        String adminPath = "";
        String tel = "";
        String mchid = "";
        String verify = "";
        try {
            // The keys are read in order. If a getString throws before commit, no preference is
            // written. If it throws after commit, the preferences are saved but later dialog
            // values stay empty.
            JSONObject j = new JSONObject(data);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("mchid",j.getString("mchid"));
            editor.putString("mchname",j.getString("mchname"));
            editor.putString("apiurl",j.getString("apiurl"));
            editor.putString("key",j.getString("key"));

            // commit writes synchronously, so mchid, mchname, apiurl and key are on disk before
            // the dialog offers the way out to Main2Activity.
            editor.commit();

            adminPath = j.getString("adminpath");
            tel = j.getString("tel");
            mchid = j.getString("mchid");
            verify = j.getString("verify");
        } catch (Exception e)
        {}

        // The dialog is not cancelable, so the bt3 handler below is the only way out of it.
        AlertDialog.Builder builder= new AlertDialog.Builder(context2);
        final View promptsView = getLayoutInflater().inflate(R.layout.alert4, null, false);
        builder.setView(promptsView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        TextView tview1 =  (TextView)promptsView.findViewById(R.id.textview_t1);
        // Each of the four layout texts carries a ### marker that is replaced with one server
        // value. For example, a mchid of 1001 turns "…###" into "…1001".
        final String text1 = tview1.getText().toString().replace("###", adminPath);
        tview1.setText(text1);

        TextView tview2 =  (TextView)promptsView.findViewById(R.id.textview_t2);
        final String text2 = tview2.getText().toString().replace("###", tel);
        tview2.setText(text2);

        TextView tview3 =  (TextView)promptsView.findViewById(R.id.textview_t3);
        final String text3 = tview3.getText().toString().replace("###", mchid);
        tview3.setText(text3);

        TextView tview4 =  (TextView)promptsView.findViewById(R.id.textview_t4);
        final String text4 = tview4.getText().toString().replace("###", verify);
        tview4.setText(text4);

        // Joins the four finished lines, one per line with a trailing newline, for the copy
        // button.
        final String x1 = text1 + "\n"  + text2 + "\n" + text3 + "\n" + text4 + "\n" ;

        promptsView.findViewById(R.id.bt2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                cm.setPrimaryClip(ClipData.newPlainText("", x1));

                // Relabels the copy button as confirmation; pressing it again copies the same text
                // again.
                Button b = (Button)promptsView.findViewById(R.id.bt2);
                b.setText("已复制");
            }
        });

        promptsView.findViewById(R.id.bt3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before leaving so the dialog is not left attached to the finishing
                // activity.
                dialog.dismiss();
                startActivity(new Intent(zhuceshanghuActivity.this,Main2Activity.class));
                finish();

            }
        });
        dialog.show();
    }


    /**
     * Shows the agreement dialog, which cannot be cancelled. It is called from onCreate and again
     * whenever the agreement link is tapped.
     */
    private void showRegisterProtocol(){

        AlertDialog.Builder builder= new AlertDialog.Builder(context2);
        View promptsView = getLayoutInflater().inflate(R.layout.alert3, null, false);
        builder.setView(promptsView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        // Loads the agreement text from the ACache store under "registerProtocol"; a null result
        // means nothing was cached.
        String str=  ACache.get(this).getAsString("registerProtocol");

        TextView tv = (TextView) promptsView.findViewById(R.id.textView32);


        // On a cache miss the TextView keeps the text set in the alert3 layout.
        if (str!= null) {
            tv.setText(str);

        }

        // bt2 leaves registration entirely, returning to Main2Activity.
        promptsView.findViewById(R.id.bt2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(new Intent(zhuceshanghuActivity.this, Main2Activity.class) );
                finish();
            }
        });

        // bt3 only closes the dialog, so the user stays on the form.
        promptsView.findViewById(R.id.bt3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();


    }

    /**
     * Must run after setContentView. It fills smsButton and submitButton, which setButtonState,
     * startCountdown and the handler all dereference.
     */
    public void initViews(){


        smsButton = (Button) findViewById(R.id.button_duanxinfasong); // 短信验证码按钮
        submitButton = (Button) findViewById(R.id.tijiaoziliao);

        TextView v =  (TextView)  findViewById(R.id.shanghuzhucexieyi);
        // Tapping the agreement link reopens the same dialog shown at start.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegisterProtocol();

            }
        });

    }


    /**
     *
     * @param button >>1提交资料按钮    2验证码按钮
     * @param state >>1可用   2禁用
     * @param text
     */
    public void setButtonState(int button,int state,String text){

        // button selects submit (1) or SMS (2). Any other button or state value changes nothing.
        switch (button) {
            case 1:
                // State 1 enables the button: blue background, white text, clickable.
                if (state == 1) {
                    submitButton.setBackgroundColor(Color.parseColor("#FF248DF8"));
                    submitButton.setTextColor(Color.parseColor("#ffffff"));
                    submitButton.setText(text);
                    submitButton.setClickable(true);
                }

                // State 2 disables the button: it becomes unclickable, with a grey background and
                // dark text. The new text replaces the label, for example "loading..".
                if (state == 2) {
                    submitButton.setClickable(false);
                    submitButton.setBackgroundColor(Color.parseColor("#c7c7c7"));
                    submitButton.setTextColor(Color.parseColor("#444444"));
                    submitButton.setText(text);
                }

            break;
            case 2:
                if (state == 1) {
                    smsButton.setBackgroundColor(Color.parseColor("#FF248DF8"));
                    smsButton.setTextColor(Color.parseColor("#ffffff"));
                    smsButton.setText(text);
                    smsButton.setClickable(true);
                }

                if (state == 2) {
                    smsButton.setClickable(false);
                    smsButton.setBackgroundColor(Color.parseColor("#c7c7c7"));
                    smsButton.setTextColor(Color.parseColor("#444444"));
                    smsButton.setText(text);
                }
                break;
        }


    }


    /**
     * 拿到GPS信息后，填入联系地址
     * @param latitude
     * @param longitude
     * @param countryName
     * @param adminArea
     * @param subAdminArea
     * @param locality
     * @param subLocality
     * @param thoroughfare
     * @param featureName
     * @param pushText
     */
    @Override
    public void onLocationResolved(final Double latitude, final Double longitude, final String countryName, final String adminArea,final String subAdminArea, final String locality,final String subLocality,final String thoroughfare,final String featureName,final String pushText){

        // Lets LocationActivity do its own handling before the address fields are filled.
        super.onLocationResolved(latitude,longitude,countryName,adminArea,subAdminArea,locality,subLocality,thoroughfare,featureName,pushText);

        // Starts with the country and then adds each of the three finer parts unless it equals
        // "Unknown", with a trailing comma after each kept part. For example, "China",
        // "Guangdong", "Unknown" and "Shenzhen" give "China,Guangdong,Shenzhen,". The street-level
        // pushText goes to the second field unchanged, and updates then stop, so only the first
        // fix fills the form.
        String addr = countryName + ",";
        addr += (!adminArea.equals("Unknown")) ? (adminArea + ",") : "";
        addr += (!subAdminArea.equals("Unknown")) ? (subAdminArea + ",") : "";
        addr += (!locality.equals("Unknown")) ? (locality + ",") : "";

        ((TextView) findViewById(R.id.lianxidizhi)).setText(addr);

        ((TextView) findViewById(R.id.lianxidizhi2)).setText(pushText);

        // 停止定位
        stopLocationUpdates();

    }



    //开启验证码倒计时
    public void startCountdown(){
        // Runs for 120000 ms with a tick every 1000 ms. Each tick keeps the SMS button disabled
        // and grey, so a message 5 that arrives mid-count is overwritten on the next tick.
        new CountDownTimer(60 * 2 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds the remaining milliseconds to whole seconds and shows one less. For
                // example, 119990 ms rounds to 120 and displays 119, so the label reaches 0 near
                // the end instead of lingering at 1.
                int i = (int) Math.round(millisUntilFinished / 1000.0);
                smsButton.setText(String.valueOf(i - 1) + "s后重新发送");
                smsButton.setClickable(false);

                smsButton.setBackgroundColor(Color.parseColor("#c7c7c7"));
                smsButton.setTextColor(Color.parseColor("#444444"));

            }

            // When the countdown ends, the SMS button is restored to the enabled colors and
            // becomes clickable again.
            @Override
            public void onFinish() {

                smsButton.setBackgroundColor(Color.parseColor("#FF248DF8"));
                smsButton.setTextColor(Color.parseColor("#ffffff"));
                smsButton.setText("重新发送");
                smsButton.setClickable(true);
            }

        }.start();
    }

    /**
     * Sends the SMS code request. It is bound from the layout by name and takes the phone number
     * from the same field the submit action uses.
     */
    public void button_duanxinfasong_action(View v){
        // 检验手机号码
        EditText shoujihaoma = (EditText) findViewById(R.id.shoujihaoma);
        // Accepts exactly eleven ASCII digits; spaces, a leading plus sign or a country prefix are
        // rejected.
        Pattern pattern1 = Pattern.compile("^[0-9]{11}$"); // 手机号码
        Matcher matcher1 = pattern1.matcher(shoujihaoma.getText().toString());

        if (!matcher1.matches()) {
            alert(context2, "手机号码不符合格式！");
            return;
        }

        final String phone = shoujihaoma.getText().toString();

        // Disables the SMS button before the request starts, so repeated taps cannot start a
        // second request.
        setButtonState(2,2,"loading..");


        // Builds and signs the request off the UI thread, then enqueues it through HttpManager.
        Thread thread = new Thread() {
            @Override

            public void run() {

                OkHttpClient client = new OkHttpClient.Builder().build();
                HttpManager factory = new HttpManager(client);

                String mobile = phone;

                String imei = getimei();
                String model = Build.MODEL;

                // Holds every field that the signature covers; the server sees the same keys plus
                // sign.
                HashMap params = new HashMap<>();
                params.put("device_name", model);
                params.put("imei", imei);
                params.put("mobile", mobile);
                params.put("rand", getTime());

                RsaSigner rsaSigner = new RsaSigner();
                // The link string is built before sign is added, so the signature covers
                // device_name, imei, mobile and rand but not itself.
                String lstr = createLinkString(params);
                String sign = rsaSigner.signData(lstr, rsaSigner.privateKeyBase64);
                params.put("sign", sign);
                final String url = "https://api.shop.example/verify/mch_reg_send_sms";

                RequestBuilder request = factory.newRequest().url(url).params(params).tag(this);
                request.enqueue(new JsonResponseCallback() {

                    @Override

                    public void onFailure(int code, String msg) {


                        // On a transport failure the SMS button is re-enabled through the handler
                        // so the user can retry.
                        Message message = new Message();
                        message.what = 5;
                        handler.sendMessage(message);


                    }


                    @Override

                    public void onSuccess(int code, JSONObject object) {




                        try {
                            int errcode = object.getInt("errcode");
                            String errmsg = object.getString("errmsg");

                            // errcode 0 means the code was sent. The countdown starts, a toast
                            // shows the server message, and the return skips the re-enable below
                            // so the countdown controls the button.
                            if (errcode == 0) {

                                Message message = new Message();
                                message.what = 4;
                                handler.sendMessage(message);

                                showToast(errmsg);
                                return;

                            } else {

                                alert(zhuceshanghuActivity.this, errmsg);

                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        // 重新启用验证码按钮

                        Message message = new Message();
                        // Reached when the server returns a nonzero errcode, after the alert, or
                        // when the response lacks errcode or errmsg; either way the SMS button is
                        // re-enabled.
                        message.what = 5;
                        handler.sendMessage(message);




                    }
                });

            }
        };
        thread.start();


    }


    /**
     * 商户注册 请提交资料
     * @param v
     */
    public void button_tijiaoziliao_action(View v){


        // 检验商户名称
        EditText shanghumingcheng = (EditText) findViewById(R.id.shanghumingcheng);
        // The merchant name must be 2 to 18 characters matching the class of CJK ideographs,
        // digits and Latin letters.
        Pattern pattern = Pattern.compile("^[\\u4e00-\\u9fa5|0-9|a-z|A-Z]{2,18}$"); // 中文、数字或者英文
        Matcher matcher = pattern.matcher(shanghumingcheng.getText().toString());

        // Each check moves focus to the offending field, shows a toast and returns at the first
        // failure, so the checks run in form order and no request is sent.
        if (!matcher.matches()) {
            shanghumingcheng.setFocusable(true);
            shanghumingcheng.setFocusableInTouchMode(true);
            shanghumingcheng.requestFocus();
            shanghumingcheng.findFocus();
            showToast("商户名称必须填写两个字以的中文、数字或者英文的组合！");
            return;
        }
        final String merchantName = shanghumingcheng.getText().toString();

        // 检验手机号码
        EditText shoujihaoma = (EditText) findViewById(R.id.shoujihaoma);
        Pattern pattern1 = Pattern.compile("^[0-9]{11}$"); // 手机号码
        Matcher matcher1 = pattern1.matcher(shoujihaoma.getText().toString());

        if (!matcher1.matches()) {
            shoujihaoma.setFocusable(true);
            shoujihaoma.setFocusableInTouchMode(true);
            shoujihaoma.requestFocus();
            shoujihaoma.findFocus();
            showToast("手机号码不符合格式！");
            return;
        }

        final String phone = shoujihaoma.getText().toString();


        // 检验短信验证码
        EditText duanxinyanzhengma = (EditText) findViewById(R.id.duanxinyanzhengma); //短信验证码
        Pattern pattern2 = Pattern.compile("^[0-9]{6}$"); // 短信验证码
        Matcher matcher2 = pattern2.matcher(duanxinyanzhengma.getText().toString());

        if (!matcher2.matches()) {
            duanxinyanzhengma.setFocusable(true);
            duanxinyanzhengma.setFocusableInTouchMode(true);
            duanxinyanzhengma.requestFocus();
            duanxinyanzhengma.findFocus();
            showToast("短信验证码不符合格式！");
            return;
        }

        final  String smsCode = duanxinyanzhengma.getText().toString();


        // 检验密码
        EditText denglumima = (EditText) findViewById(R.id.denglumima); //登录密码
        // The password needs at least six characters, none of them a line terminator.
        Pattern pattern3 = Pattern.compile("^.{6,}$"); // 登录密码
        Matcher matcher3 = pattern3.matcher(denglumima.getText().toString());

        if (!matcher3.matches()) {
            denglumima.setFocusable(true);
            denglumima.setFocusableInTouchMode(true);
            denglumima.requestFocus();
            denglumima.findFocus();
            showToast("请设置一个6位以上的密码！");
            return;
        }
        EditText denglumima2 = (EditText) findViewById(R.id.denglumima2); //登录密码
        // TextUtils.equals compares the two entries as strings, so both fields must hold exactly
        // the same text.
        if (!TextUtils.equals(denglumima.getText().toString(),denglumima2.getText().toString())) {
            denglumima2.setFocusable(true);
            denglumima2.setFocusableInTouchMode(true);
            denglumima2.requestFocus();
            denglumima2.findFocus();
            showToast("两次密码输入不一致！");
            return;
        }
        final String password = denglumima.getText().toString();



        // 联系人
        EditText lianxiren = (EditText) findViewById(R.id.lianxiren);
        // The contact name must be 2 to 18 CJK ideographs.
        Pattern pattern4 = Pattern.compile("^[\\u4e00-\\u9fa5]{2,18}$"); // 中文
        Matcher matcher4 = pattern4.matcher(lianxiren.getText().toString());

        if (!matcher4.matches()) {
            lianxiren.setFocusable(true);
            lianxiren.setFocusableInTouchMode(true);
            lianxiren.requestFocus();
            lianxiren.findFocus();
            showToast("联系人必须填写两个字以上的中文！");
            return;
        }
        final String contact = lianxiren.getText().toString();

        // 联系地址
        TextView tview = (TextView) findViewById(R.id.lianxidizhi);
        // The two address fields are not validated; they may hold the location text, user edits or
        // nothing.
        final String address1  =  tview.getText().toString();
        EditText etext = (EditText) findViewById(R.id.lianxidizhi2);
        final String address2 = etext.getText().toString();




        // Disables submit so a second tap cannot send the form twice while the request is running.
        setButtonState(1,2,"loading..");

        Thread thread = new Thread() {
            @Override

            public void run() {

                OkHttpClient client = new OkHttpClient.Builder().build();
                HttpManager factory = new HttpManager(client);

                String imei = getimei();
                String model = Build.MODEL;

                // Uses the same signing scheme as the SMS request: the fields plus rand are linked
                // and signed, and sign is appended afterwards.
                HashMap params = new HashMap<>();
                params.put("device_name", model);

                params.put("imei", imei);
                params.put("shoujihaoma", phone);
                params.put("shanghumingcheng",merchantName);
                params.put("lianxiren", contact);
                params.put("duanxinyanzhengma", smsCode);
                params.put("denglumima", password);
                params.put("lianxidizhi", address1);
                params.put("lianxidizhi2", address2);
                params.put("rand", getTime());


                RsaSigner rsaSigner = new RsaSigner();
                String lstr = createLinkString(params);
                String sign = rsaSigner.signData(lstr, rsaSigner.privateKeyBase64);
                // After this put, params must not change, or the signature no longer matches what
                // is sent.
                params.put("sign", sign);
                final String url = "https://api.shop.example/verify/mch_reg";

                RequestBuilder request = factory.newRequest().url(url).params(params).tag(this);
                request.enqueue(new JsonResponseCallback() {
                    @Override
                    public void onFailure(int code, String msg) {

                        // Logs the failure message under the "shopapp" tag before re-enabling
                        // submit with code 3.
                        Log.i("shopapp", msg);
                        Message message = new Message();
                        message.what = 3;
                        handler.sendMessage(message);


                    }

                    @Override
                    public void onSuccess(int code, JSONObject object) {


                        try {
                            int errcode = object.getInt("errcode");
                            String errmsg = object.getString("errmsg");

                            // On success, code 2 leaves submit disabled with a new label, and the
                            // data string goes to showRegisterResult, which stores the account and
                            // opens the details dialog.
                            if (errcode == 0) {

                                Message message = new Message();
                                message.what = 2;
                                handler.sendMessage(message);
                                String str = object.getString("data");
                                showRegisterResult(str);

                            } else {

                                // On a server-side rejection, the message is shown in an alert and
                                // code 3 makes the form submittable again.
                                alert(zhuceshanghuActivity.this, errmsg);

                                Message message = new Message();
                                message.what = 3;
                                handler.sendMessage(message);

                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                    }
                });

            }
        };
        thread.start();





    }

    /**
     * Offers a single button that leaves registration, returning to Main2Activity.
     */
    public void showGpsDialog() {
        new AlertDialog.Builder(context2).setMessage("GPS定位服务没有开启？\n请先打开定位服务。")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(context2, Main2Activity.class));
                        finish();
                    }
                }
                ).create().show();
    }


    /**
     * The back key does not simply pop this screen; it explicitly starts Main2Activity and then
     * finishes.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setClass(context2, Main2Activity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Any menu tap shows only a toast.
     */
    public void onClickMenuAct(View v) {
        showToast("备用菜单...");
    }

    /**
     * The layout must be set before the GPS check and initViews, since both touch views or build
     * dialogs on this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhuceshanghu);

        // When location services are off, the GPS prompt is shown, but initialisation below still
        // continues.
        boolean isGPS = isOpenGps(context2);
        if (!isGPS) {
            showGpsDialog();
        }

        // 初始化视图
        initViews();
        // The agreement dialog opens on every start, before the user can reach the form.
        showRegisterProtocol();
    }


}
