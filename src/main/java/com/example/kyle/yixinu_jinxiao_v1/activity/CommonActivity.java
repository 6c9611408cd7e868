/*
 * Base activity for the app's screens. onCreate opens the private SharedPreferences, loads apiurl
 * from them, stores the screen size in static fields, locks portrait orientation, registers with
 * the WeChat SDK and adds the activity to the static activityList, from which onDestroy removes
 * it. Subclasses read clerk_id, mchid and key from preferences, sign request parameters with
 * makeSign (sorted key=value pairs joined with &, prefixed by the stored key, then hashed to MD5
 * hex) and use getTime for timestamps. They also use showProgressDialog/dissmissProgressDialog and
 * showToast for feedback, along with bitmap, GPS, device-id and logout helpers.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommonActivity extends AppCompatActivity {


    protected static final String WX_APP_ID = "YOUR_WX_APP_ID";
    protected static final String WX_partnerid = "YOUR_WX_PARTNER_ID";
    protected IWXAPI wxapi;
    public int newwork_request_status = 1;
    /**
     * Null until init runs in onCreate, so subclasses may use it only after calling
     * super.onCreate.
     */
    public SharedPreferences preferences;
    /**
     * Empty string when no "apiurl" is stored.
     */
    public String apiurl;
    /**
     * Holds only the most recent dialog; each showProgressDialog call replaces it.
     */
    public Dialog progDialog = null;

    /**
     * Static and shared by every screen: each instance adds itself in onCreate and removes itself
     * in onDestroy.
     */
    public static List<AppCompatActivity> activityList = new ArrayList<AppCompatActivity>();

    /**
     * A clerk_id of 0, or none stored, counts as logged out: opens Main2Activity and finishes this
     * screen.
     */
    public void check_login() {

        if (preferences.getInt("clerk_id", 0) == 0) {
            Intent intent = new Intent();
            intent.setClass(this, Main2Activity.class);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Keys are sorted by String order, "sign" is skipped, and each pair is appended as key=value&
     * before the final '&' is cut off; {b=2, a=1, sign=x} gives "a=1&b=2". Values are concatenated
     * as strings, so a null value becomes "null".
     */
    public String createLinkString(Map hashMap) {
        String prestr = "";
        Set<String> keys = hashMap.keySet();
        List<String> arr = new ArrayList<String>(keys);
        Collections.sort(arr);
        int i = 0;
        for (i = 0; i < arr.size(); i++) {
            if (TextUtils.equals(arr.get(i), "sign")) {
                continue;
            }
            prestr = prestr + arr.get(i) + "=" + hashMap.get(arr.get(i)) + "&";
        }
        prestr = TextUtils.substring(prestr, 0, prestr.length() - 1);
        return prestr;
    }

    // 分享图片
    public static final String CACHE_NAME_IMAGE = "wx_share_setting_image";
    // 分享图片标题
    public static final String CACHE_NAME_TITLE = "wx_share_setting_title";
    // 分享图片简介
    public static final String CACHE_NAME_DESC = "wx_share_setting_jianjie";

    /**
     * The app's settings file, private to the app.
     */
    public void init() {
        preferences = this.getSharedPreferences("com.example.yixinu_jinxiao_v1", MODE_PRIVATE);
    }

    /**
     * BigInteger(1, digest) treats the 16 bytes as positive, and toString(16) drops leading zeros,
     * so the loop pads to 32 hex digits; a digest starting with byte 0x0a first yields 31 digits.
     * A null input is returned as null, and on an exception the input is returned unchanged.
     */
    public String md5(String text) {
        String str = text;
        if (text != null) {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(text.getBytes());
                str = new BigInteger(1, md5.digest()).toString(16);
                while (str.length() < 32) {
                    str = "0" + str;
                }
            } catch (Exception e) {
            }
        }

        return str;
    }

    /**
     * Returns "0" when no key is stored.
     */
    public String getkey() {
        return preferences.getString("key", "0");
    }

    /**
     * Builds the same string as createLinkString, logs it, then hashes the key and that string
     * joined with no separator; key "k" with {b=2, a=1} hashes "ka=1&b=2".
     */
    public String makeSign(Map hashmap) {
        String temp = "";
        Set<String> keys = hashmap.keySet();
        List<String> arr = new ArrayList<String>(keys);
        Collections.sort(arr);
        int i = 0;
        for (i = 0; i < arr.size(); i++) {
            if (TextUtils.equals(arr.get(i), "sign")) {
                continue;
            }
            temp = temp + arr.get(i) + "=" + hashmap.get(arr.get(i)) + "&";
        }
        temp = TextUtils.substring(temp, 0, temp.length() - 1);
        String key = getkey();
        Log.i("yixinu:sign",temp);
        String sign = md5(key + temp);
        return sign;
    }

    /**
     * Seconds since the epoch, e.g. 1500000000123 ms gives "1500000000".
     */
    public String getTime() {
        Long st = System.currentTimeMillis() / 1000;
        return String.valueOf(st);
    }

    /**
     * Formatted in the device's default time zone.
     */
    public String getDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String time = sdf.format(curDate);
        return time;
    }

    public void get_api_url() {
        apiurl = preferences.getString("apiurl", "");
    }

    /**
     * Returns true if either the GPS or the network provider is on; otherwise it fires openGPS and
     * returns false, even if that toggle succeeds.
     */
    public boolean isOpenGps(final Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 判断GPS模块是否开启，如果没有则开启
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {

            return true;
        } else {
            openGPS(context);
        }
        return false;
    }

    /**
     * Sends a PendingIntent broadcast to the settings app's widget provider; CanceledException is
     * only printed.
     */
    public static final void openGPS(Context context) {

        Intent GPSIntent = new Intent();
        GPSIntent.setClassName("com.android.settings",
                "com.android.settings.widget.SettingsAppWidgetProvider");
        GPSIntent.addCategory("android.intent.category.ALTERNATIVE");
        GPSIntent.setData(Uri.parse("custom:3"));
        try {
            PendingIntent.getBroadcast(context, 0, GPSIntent, 0).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    public void alert(Context context, String msg) {
        new android.support.v7.app.AlertDialog.Builder(context).setMessage(msg).create().show();
    }

    /**
     * The negative button only closes the dialog; the positive button opens v2_common_web with
     * show_page set.
     */
    public void buyvip(final Context context, String msg) {
        new android.support.v7.app.AlertDialog.Builder(context).setTitle("升级提示：")
                .setMessage(msg + "\n" + "是否现在前往续费升级？")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(context,
                                v2_common_web.class).putExtra("show_page",
                                "shanghushengji"));
                    }
                }).create().show();
    }

    /**
     * Overwritten by every onCreate with the current display's pixel size.
     */
    public static int screenW;
    public static int screenH;

    /**
     * Crops the top-left square whose side is min(width, height), so 800x600 gives a 600x600
     * image, drawn into an RGB_565 bitmap, so alpha is lost, and returns it as JPEG at quality
     * 100. The source is recycled only after it has been drawn.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        int h = bmp.getHeight();
        int w = bmp.getWidth();
        int len = 0;
        if (h > w) {
            len = bmp.getWidth();
        } else {
            len = bmp.getHeight();
        }
        Bitmap bmp_new = Bitmap.createBitmap(len, len, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp_new);

        Rect rect_x = new Rect(0, 0, len, len);
        canvas.drawBitmap(bmp, rect_x, new Rect(0, 0, len, len), null);

        if (needRecycle) {
            bmp.recycle();
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp_new.compress(Bitmap.CompressFormat.JPEG, 100, output);
        bmp_new.recycle();
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Null-safe, but progDialog is not cleared, so later calls dismiss the same dialog again.
     */
    public void dissmissProgressDialog() {
        if (null != progDialog) {
            progDialog.dismiss();
        }
    }

    /**
     * Scales width and height separately without keeping the aspect ratio: 200x100 resized to
     * 100x100 uses factors 0.5 and 1.0.
     */
    public Bitmap setImgSize(Bitmap bm, int newWidth, int newHeight) {
        // 获得图片的宽高
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
                true);
        return newbm;
    }

    /**
     * Called from onCreate, so wxapi is set for every screen.
     */
    private void regToWx() {
        wxapi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        wxapi.registerApp(WX_APP_ID);
    }

    /**
     * 按比例缩小图片
     *
     * @param bitmap 原始图片
     * @param ratio  比例
     * @return 新的bitmap
     */
    public static Bitmap sizeCompress(Bitmap bitmap, int ratio) {
        // Integer division: 1000x750 with ratio 3 gives 333x250. A ratio of 0 throws
        // ArithmeticException, and a ratio larger than either side gives a zero size, which
        // createBitmap rejects.
        int sr_w = bitmap.getWidth();
        int w = sr_w / ratio;
        Bitmap result = Bitmap.createBitmap(w,
                bitmap.getHeight() / ratio, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Rect rect = new Rect(0, 0, bitmap.getWidth() / ratio,
                bitmap.getHeight() / ratio);
        canvas.drawBitmap(bitmap, null, rect, null);
        return result;
    }

    /**
     * Null or empty text is ignored; anything else is shown with LENGTH_LONG.
     */
    public void showToast(String toast) {
        if (!TextUtils.isEmpty(toast)) {
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On API levels above 22 without READ_PHONE_STATE, it requests the permission with request
     * code 18 and returns "00000" for this call. The result of the request is not handled here, so
     * only a later call can return the real id.
     */
    public String getimei() {
        String imei = "";
        if (Integer.valueOf(Build.VERSION.SDK) > 22) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 18);
                imei = "00000";
            } else {
                imei = getDeviceImei();
            }
        } else {
            imei = getDeviceImei();
        }
        return imei;
    }

    public String getDeviceImei() {
        // 获取当前手机的IMEI码
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // Checked again here because this method is also public and can be called directly.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "00000";
        }
        return tm.getDeviceId();
    }

    /**
     * commit() writes synchronously, so a check_login right afterwards sees clerk_id as 0.
     */
    public void loginout() {
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove("clerk_id");
        edit.remove("clerk_name");
        edit.remove("clerk_info");
        edit.commit();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before get_api_url, which reads from preferences.
        init();
        activityList.add(this);
        get_api_url();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenW = dm.widthPixels;
        screenH = dm.heightPixels;
        // 强制为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        regToWx();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityList.remove(this);
    }

    /**
     * Builds a new dialog on every call rather than reusing the previous one.
     */
    public void showProgressDialog() {
        progDialog = createLoadingDialog(this);
        progDialog.show();
    }

    /**
     * Inflates the loading layout and spins its image with the cirle animation, using a linear
     * interpolator for constant speed. It then places the dialog_view layout in a Dialog styled
     * with loading_dialog, wrapped to its content.
     */
    public Dialog createLoadingDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.layout_loading_dialog, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
                context, R.anim.cirle);
        hyperspaceJumpAnimation.setInterpolator(new LinearInterpolator());
        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
        // 设置布局
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return loadingDialog;

    }

}
