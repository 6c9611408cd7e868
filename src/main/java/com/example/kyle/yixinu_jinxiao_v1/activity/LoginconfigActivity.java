/*
 * Lets the user enter a merchant code and a check code, posts them to a remote verification
 * endpoint, and on success stores the returned mchid, mchname, apiurl and key in shared
 * preferences before returning to Main2Activity. submit checks both fields, disables the submit
 * button, and starts a background thread that sends the POST. The response callback reports back
 * only through the handler, which is the one place the button is re-enabled or left in its done
 * state. The preferences file opened in initViews is shared between that setup step and the
 * success path in submit.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONObject;

public class LoginconfigActivity extends AppCompatActivity {
    public EditText codeInput;
    public EditText verifyCodeInput;

    public String merchantCode;
    public String verifyCode;
    public Button submitButton;

    public int step = 1;

    protected SharedPreferences prefs;

    /**
     * The Handler is built without a Looper argument, so it belongs to the thread that creates the
     * activity and handleMessage runs there. what 1 leaves the button disabled with the done
     * label, what 2 restores the clickable submit state, and any other what is ignored.
     */
    final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if (msg.what == 1){
                setButtonState(2, "配置成功");
            }

            if (msg.what == 2){
                setButtonState(1, "提交");
            }
        }
    };

    private Context context;

    /**
     * Must run after setContentView because it looks up views in the inflated layout. It also
     * opens the preferences file that submit's success path writes into, so prefs stays null until
     * this runs.
     */
    protected void initViews(){
        prefs = getSharedPreferences("com.example.yixinu_jinxiao_v1", Context.MODE_PRIVATE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.icon2);
        toolbar.setTitle("配置登录数据");
        setSupportActionBar(toolbar);

        // Navigation goes back by starting a fresh Main2Activity and finishing this one, not by
        // popping the back stack, because Main2Activity finishes itself when it opens this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
        public void onClick(View v) {
                Intent main = new Intent();
                main.setClass(LoginconfigActivity.this, Main2Activity.class);
                startActivity(main);

                LoginconfigActivity.this.finish();
            }
        });

        submitButton = (Button) findViewById(R.id.tijiao);
    }

    /**
     * type 1 sets the colours and text and then makes the button clickable. type 2 makes it
     * unclickable first and then greys it and sets the text. Any other type leaves the button
     * unchanged.
     */
    public void setButtonState(int type, String text){
        if (type == 1){
            submitButton.setBackgroundColor(Color.parseColor("#FF248DF8"));
            submitButton.setTextColor(Color.parseColor("#ffffff"));
            submitButton.setText(text);
            submitButton.setClickable(true);
        }else if (type == 2){
            submitButton.setClickable(false);
            submitButton.setBackgroundColor(Color.parseColor("#c7c7c7"));
            submitButton.setTextColor(Color.parseColor("#444444"));
            submitButton.setText(text);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginconfig);

        context = this;

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu1_item1) {
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The inputs are looked up again on each call and both values are trimmed, so input of only
     * spaces counts as empty. The merchant code is checked first, so with both fields empty only
     * its toast appears and focus moves to it.
     */
    public void submit(View v){
        codeInput = (EditText) findViewById(R.id.login_config_code);
        verifyCodeInput = (EditText) findViewById(R.id.login_config_verify_code);

        merchantCode = codeInput.getText().toString().trim();
        verifyCode = verifyCodeInput.getText().toString().trim();

        if (TextUtils.isEmpty(merchantCode)) {
            Toast.makeText(LoginconfigActivity.this, "请输入商户编码！", Toast.LENGTH_SHORT).show();
            codeInput.requestFocus();
        }else if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(LoginconfigActivity.this, "请输入校验码！", Toast.LENGTH_SHORT).show();
            verifyCodeInput.requestFocus();
        }else{
            // Disabling the button before the thread starts stops a second tap from sending a
            // duplicate request while this one is in flight.
            setButtonState(2, "loading..");

            new Thread(){
                @Override
                public void run(){
                    RequestParams params = new RequestParams();
                    // The body fields are mchid and verify, taken from the trimmed values captured
                    // before the thread started.
                    params.addBodyParameter("mchid", merchantCode);
                    params.addBodyParameter("verify", verifyCode);

                    //对象初始化
                    HttpUtils http = new HttpUtils();
                    String urlString = "https://api.mch.merchantapp.example/verify/merchant";
                    http.send(HttpRequest.HttpMethod.POST, urlString, params, new RequestCallBack() {
                        @Override
                        public void onSuccess(ResponseInfo info) {
                            String result = (String) info.result;
                            Log.i("merchantapp", result);
                            try {

                                JSONObject obj = new JSONObject(result);
                                int errcode = obj.getInt("errcode");
                                String errmsg = obj.getString("errmsg");

                                // On errcode 0 all four puts run before commit, so if any
                                // getString throws, the catch below runs and nothing is stored.
                                if (errcode == 0) {
                                    String data = obj.getString("data");
                                    JSONObject dataObj = new JSONObject(data);

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("mchid", dataObj.getString("mchid"));
                                    editor.putString("mchname", dataObj.getString("mchname"));
                                    editor.putString("apiurl", dataObj.getString("apiurl"));
                                    editor.putString("key", dataObj.getString("key"));
                                    // commit writes synchronously, so the values are saved before
                                    // Main2Activity is started.
                                    editor.commit();

                                    Message msg = new Message();
                                    msg.what = 1;
                                    handler.sendMessage(msg);

                                    Intent main = new Intent();
                                    main.setClass(LoginconfigActivity.this, Main2Activity.class);
                                    startActivity(main);

                                    LoginconfigActivity.this.finish();
                                    // Returning skips the what-2 message below, so the button
                                    // keeps its done state while this activity finishes.
                                    return;
                                } else if (errcode == 1) { //异常
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(errmsg).create().show();

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Reached for every errcode other than 0 and after any parse
                            // exception, so the user can submit again.
                            Message msg = new Message();
                            msg.what = 2;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            Message messageGot = new Message();
                            messageGot.what = 2;
                            handler.sendMessage(messageGot);

                            Log.i("merchantapp", msg);
                        }
                    });

                }
            }.start();
        }
    }
}
