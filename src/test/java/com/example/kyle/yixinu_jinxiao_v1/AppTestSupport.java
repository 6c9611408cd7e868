package com.example.kyle.yixinu_jinxiao_v1;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import host.DeviceGeocoder;
import wendu.dsbridge.DWebView;
import standin.StandInServer;

/**
 * What the tests and the start share: the stand-in server, and the device a user has set up
 * (permissions granted, a device id, storage mounted, location on at a known place), plus waiting for answers that
 * arrive on the main thread.
 */
public class AppTestSupport {
    public static final String PREFS = "com.example.yixinu_jinxiao_v1";
    public static final double LAT = 39.9042;
    public static final double LNG = 116.4074;
    /** Merchant 10001's API on a port where nothing listens: every request to it fails. */
    public static final String UNREACHABLE_API = "https://api.shop.example:1/m10001/";

    /** Server at its starting data, app data cleared, device ready. */
    public static Application freshDevice() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLocations = shadowOf(locations);
        shadowLocations.setLocationEnabled(true);
        shadowLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        here.setTime(System.currentTimeMillis());
        shadowLocations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address address = new Address(Locale.CHINA);
        address.setCountryName("中国");
        address.setAdminArea("北京市");
        address.setLocality("北京市");
        address.setSubLocality("东城区");
        address.setThoroughfare("东长安街");
        address.setSubThoroughfare("1号");
        address.setAddressLine(0, "北京市东城区东长安街1号");
        DeviceGeocoder.setAddresses(Collections.singletonList(address));
        return app;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The merchant config a clerk's device has after 配置商户号 (merchant 10001 of the data). */
    public static void configuredMerchant() {
        prefs().edit().putString("mchid", "10001").putString("mchname", "示例商贸")
                .putString("apiurl", "https://api.shop.example/m10001/").putString("key", "k10001-5a7d2c").commit();
    }

    /** A device where clerk 张三 (id 1) of merchant 10001 logged in earlier (the data's session). */
    public static void loggedInClerk() {
        configuredMerchant();
        prefs().edit().putInt("clerk_id", 1).putString("clerk_name", "张三").putString("clerk_username", "zhangsan")
                .putString("clerk_mobile", "13800000001").putString("clerk_role", "1").putString("clerk_role_name", "业务员")
                .putString("token", "t1-initial").putInt("delivery_warehouse", 1).commit();
    }

    /** The clerk opened the home screen once, so its location fix is stored (prefs "customer"). */
    public static void homeVisited() throws Exception {
        start(com.example.kyle.yixinu_jinxiao_v1.activity.HomeActivity.class);
        settle(300);
        nextStarted();
    }

    /** Runs the main thread until the condition holds (answers from the server arrive there). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Lets pending work (requests, posted tasks) finish. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** The next screen the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts shown by the newest dialog, or "" when none is showing. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : String.join("\n", texts(dialog.getWindow().getDecorView()));
    }

    /** The visible texts of a view tree, in order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Brings a list's last row into view and ends the scroll there, as a user's fling does. */
    public static void scrollToEnd(AbsListView list) throws Exception {
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) field.get(list);
        listener.onScroll(list, list.getFirstVisiblePosition(), list.getChildCount(), list.getAdapter().getCount());
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** A form POST as page script sends it; answers the body. */
    public static JSONObject post(String url, Map<String, String> form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            body.add(field.getKey(), field.getValue());
        }
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url).post(body.build()).build()).execute();
        return new JSONObject(response.body().string());
    }

    /** Calls a bridge method the way page script does, through the DWebView's "_dsbridge" entry. */
    public static String bridgeCall(DWebView page, String method, String data) throws Exception {
        Object entry = shadowOf(page).getJavascriptInterface("_dsbridge");
        Method call = entry.getClass().getMethod("call", String.class, String.class);
        String answer = (String) call.invoke(entry, method, "{\"data\":" + data + ",\"_dscbstub\":\"cb\"}");
        settle(0);
        return answer;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
