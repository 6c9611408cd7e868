/*
 * Robolectric tests for the app's settings screens, each run on a fresh device with a logged-in
 * clerk. They cover pairing a Bluetooth printer and keeping three switches in shared preferences,
 * the about screen's version text, share settings with a camera or gallery picture that is cropped
 * and cached, and the merchant info layout. Each test starts activities through the AppTestSupport
 * helpers and acts on their views or public handlers. It then checks toasts, dialogs, preferences
 * or a reopened activity to see what persisted.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import static com.example.kyle.yixinu_jinxiao_v1.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.Switch;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.utils.ACache;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs before every test, so each test starts from the state the two AppTestSupport helpers
     * set up, not from what an earlier test stored.
     */
    @Before
    public void setUp() throws Exception {
        freshDevice();
        loggedInClerk();
    }

    @Test
    public void settingsPairThePrinterAndKeepTheSwitches() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter bluetooth = shadowOf(adapter);
        bluetooth.setEnabled(true);
        systemsettings settings = start(systemsettings.class);
        // Bluetooth is on but nothing is bonded, so connecting is expected to end in a dialog
        // rather than a pairing.
        settings.connect_bluetooth(null);
        assertTrue(dialogText().contains("没有找到配对的蓝牙设备，请重试！"));

        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("小票打印机");
        // One bonded device is enough: the screen is expected to show its name and store its MAC
        // address under Bluetooth_address.
        bluetooth.setBondedDevices(Collections.singleton(printer));
        settings.connect_bluetooth(null);
        assertEquals("小票打印机", text(settings, R.id.Bluetooth_name));
        assertEquals("00:11:22:33:44:55", prefs().getString("Bluetooth_address", ""));
        ((Switch) settings.findViewById(R.id.switch_11)).setChecked(false);
        ((Switch) settings.findViewById(R.id.switch_12)).setChecked(true);
        ((Switch) settings.findViewById(R.id.switch_13)).setChecked(true);
        // The switches store their state as soon as they change: switch_11 off gives 0 under
        // delivery_warehouse and switch_12 on gives 1 under config_12.
        assertEquals(0, prefs().getInt("delivery_warehouse", -1));
        assertEquals(1, prefs().getInt("config_12", 0));

        // A second instance must restore all three switches, and it must not raise the failure
        // toast while the saved printer is still bonded.
        systemsettings reopened = start(systemsettings.class);
        assertFalse(((Switch) reopened.findViewById(R.id.switch_11)).isChecked());
        assertTrue(((Switch) reopened.findViewById(R.id.switch_12)).isChecked());
        assertTrue(((Switch) reopened.findViewById(R.id.switch_13)).isChecked());
        assertFalse("小票打印机 蓝牙打印机连接失败！".equals(latestToast()));

        // Once the saved printer is no longer bonded, just starting the screen reports the
        // failure, using the saved device name.
        bluetooth.setBondedDevices(Collections.<BluetoothDevice>emptySet());
        start(systemsettings.class);
        assertEquals("小票打印机 蓝牙打印机连接失败！", latestToast());

        // The static shadow flag makes the device report no Bluetooth support, so connecting is
        // expected to end in the no-Bluetooth dialog.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start(systemsettings.class).connect_bluetooth(null);
        assertTrue(dialogText().contains("本机没有蓝牙设备！"));
    }

    @Test
    public void aboutShowsTheAppsVersion() {
        assertEquals("异新快销 1.0", text(start(v2_about.class), R.id.textView45));
    }

    /**
     * Native graphics makes Bitmap compress and decode run for real, which both the JPEG written
     * below and the cached cropped bitmap rely on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareSettingsKeepTitleDescriptionAndACroppedPicture() throws Exception {
        v2_share_setting share = start(v2_share_setting.class);
        // Saving with both text fields empty is refused with a toast; the same handler saves once
        // a title and a description are typed.
        share.onClickAct(null);
        assertEquals("没有填写标题和简介，未保存", latestToast());
        type(share, R.id.share_setting_title, "张三的小店");
        type(share, R.id.share_setting_desc, "新品上架");
        share.onClickAct(null);
        assertEquals("保存成功", latestToast());

        // The first entry of the picture dialog starts the camera, with an output URI under the
        // app's own content provider authority.
        share.xuanzedianpuzhaopian(null);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("拍照上传", choices.getAdapter().getItem(0));
        choices.performItemClick(null, 0, 0);
        ShadowActivity screen = shadowOf(share);
        Intent camera = screen.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().startsWith("content://com.example.kyle.yixinu_jinxiao_v1.provider/"));
        // the camera is cancelled while an earlier photo is still there: nothing is cropped
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "temp_share_setting.jpg"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen.receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(screen.getNextStartedActivityForResult());

        // The second entry picks from the gallery, and an OK result carrying a media URI is
        // expected to start the crop action next.
        share.xuanzedianpuzhaopian(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop returns a 250x250 bitmap in its data extra, but the copy cached under
        // wx_share_setting_image is expected to be 62 pixels wide, so it is scaled down before
        // storing.
        Bitmap cropped = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
        screen.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        Bitmap kept = ACache.get(share).getAsBitmap("wx_share_setting_image");
        assertEquals(62, kept.getWidth());

        // A new instance must restore the saved title, the description and the cached picture.
        v2_share_setting reopened = start(v2_share_setting.class);
        assertEquals("张三的小店", text(reopened, R.id.share_setting_title));
        assertEquals("新品上架", text(reopened, R.id.share_setting_desc));
        assertNotNull(((android.widget.ImageView) reopened.findViewById(R.id.imageView2)).getDrawable());
    }

    @Test
    public void merchantInfoScreenOpensItsLayout() {
        // This only checks that the layout inflates, by finding its heading text anywhere in the
        // window's view tree.
        assertTrue(texts(start(shanghuxingxiActivity.class).getWindow().getDecorView()).contains("商户信息"));
    }
}
