/*
 * Robolectric tests of the clerk's store-visit and payment screens against the backend that the
 * AppTestSupport helpers reach. They cover choosing a store, attaching a photo, submitting a visit
 * with its failure and retry paths, entering and listing payments, and signing a request for the
 * visit records page. The two private helpers chain the real screens: chooseStore follows the
 * intent a screen started into selectCur and back, and addPhoto feeds ImageGridActivity's result
 * into the visit screen. Work done on worker threads is awaited through waitFor and settle.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import static com.example.kyle.yixinu_jinxiao_v1.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.lzy.imagepicker.ui.ImageGridActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import wendu.dsbridge.DWebView;

@RunWith(RobolectricTestRunner.class)
public class VisitPayTest {

    @Before
    public void setUp() throws Exception {
        freshDevice();
        loggedInClerk();
        homeVisited();
    }

    /** Picks the first store of the customer picker started by the screen, and opens what it opens. */
    private static <T extends Activity> T chooseStore(Class<T> back) throws Exception {
        // The screen under test must already have started selectCur; its own intent is replayed
        // into a real selectCur, so any extras it carried reach the picker.
        Intent picker = nextStarted();
        assertEquals(selectCur.class.getName(), picker.getComponent().getClassName());
        final selectCur stores = start(selectCur.class, picker);
        final ListView rows = (ListView) stores.findViewById(R.id.curlist);
        // The store list fills asynchronously, so the first row is clicked only once the adapter
        // holds at least one row.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        // The row's itemclick1 view starts the return intent; that intent must target the
        // requested class, and it is started to give the caller a fresh instance that holds the
        // chosen store.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.itemclick1).performClick();
        Intent chosen = nextStarted();
        assertEquals(back.getName(), chosen.getComponent().getClassName());
        return start(back, chosen);
    }

    /** Adds a photo the way the clerk does: add cell, 相册, the picker's choice. */
    private static void addPhoto(CustomerVisitActivity visit) throws Exception {
        // The PNG is written to the public Pictures folder before the picker opens, so
        // ImageGridActivity has a picture to offer and return.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "store-front.png"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RecyclerView grid = (RecyclerView) visit.findViewById(R.id.recyclerView);
        // settle(0) runs pending main-thread work so the grid is laid out and its last child, the
        // add cell, exists before it is clicked.
        settle(0);
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView choices = findList(sheet.getWindow().getDecorView());
        choices.performItemClick(null, 1, 1);
        ShadowActivity screen = shadowOf(visit);
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        // The picker runs as a real activity on the visit screen's intent, and the result code and
        // data it set are handed back to the visit screen.
        ImageGridActivity picker = Robolectric.buildActivity(ImageGridActivity.class, pick.intent).setup().get();
        screen.receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle(0);
    }

    /**
     * Depth-first search for the first ListView in a view tree; returns null when the tree holds
     * none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void storeVisitSendsThePhotosForTheChosenStoreAndCountsOnHome() throws Exception {
        CustomerVisitActivity first = start(CustomerVisitActivity.class);
        first.click_select_cus(null);
        final CustomerVisitActivity visit = chooseStore(CustomerVisitActivity.class);
        assertEquals("好邻居便利店", text(visit, R.id.vist_costomer_storename));
        assertTrue(text(visit, R.id.vist_costomer_juli).endsWith("km"));
        addPhoto(visit);
        // After one photo the grid is expected to hold two items: the photo and the add cell that
        // addPhoto clicked.
        assertEquals(2, ((RecyclerView) visit.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        final Button submit = (Button) visit.findViewById(R.id.btnsubtmit);
        // Submitting finishes in the background, so the test waits for the button label 完成 before
        // reading the success toast.
        visit.click_submit(submit);
        waitFor(() -> "完成".contentEquals(submit.getText()));
        assertEquals("提交成功！", latestToast());

        final HomeActivity home = start(HomeActivity.class);
        // The third text of the home grid is expected to read 3 once the home screen has loaded
        // its counts.
        waitFor(() -> texts(home.findViewById(R.id.grid1)).get(2).equals("3"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void storeVisitNeedsAStoreAndAPhotoAndWaitsForARunningUpload() throws Exception {
        CustomerVisitActivity empty = start(CustomerVisitActivity.class);
        // The checks are expected in this order: with no customer the customer toast comes first,
        // and with a store but no photo the photo toast follows.
        empty.click_submit(null);
        assertEquals("请选择客户", latestToast());
        empty.click_select_cus(null);
        final CustomerVisitActivity visit = chooseStore(CustomerVisitActivity.class);
        visit.click_submit(null);
        assertEquals("请先添加图片！", latestToast());

        addPhoto(visit);
        final Button submit = (Button) visit.findViewById(R.id.btnsubtmit);
        visit.click_submit(submit);
        assertEquals("正在上传...", submit.getText().toString());
        // Polls for up to 10 seconds until uploadStatus is 0, the state in which a second tap is
        // expected to answer with the wait toast; the loop gives up at the deadline without
        // failing.
        long end = System.currentTimeMillis() + 10000;
        while (visit.uploadStatus != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        visit.click_submit(submit);
        assertEquals("记录正在上传，请稍等……", latestToast());
        waitFor(() -> "完成".contentEquals(submit.getText()));

        // a picture that can't be read: the upload says so, from its worker thread
        visit.click_select_cus(null);
        CustomerVisitActivity broken = chooseStore(CustomerVisitActivity.class);
        addPhoto(broken);
        // The file is overwritten after it was picked, so the photo entry stays but its bytes are
        // no image; the error toast comes from the upload's worker thread, hence waitFor.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "store-front.png"))) {
            out.write("not a picture".getBytes());
        }
        broken.click_submit(broken.findViewById(R.id.btnsubtmit));
        waitFor(() -> "系统异常，图片上传失败！".equals(latestToast()));
    }

    @Test
    public void storeVisitWithoutADistanceIsSentAndAFailedSendCanBeTriedAgain() throws Exception {
        Intent chosen = new Intent(RuntimeEnvironment.getApplication(), CustomerVisitActivity.class)
                .putExtra("user_id", "101").putExtra("store_name", "好邻居便利店");
        CustomerVisitActivity visit = start(CustomerVisitActivity.class, chosen);
        addPhoto(visit);
        final Button submit = (Button) visit.findViewById(R.id.btnsubtmit);
        // apiurl is a public field; pointing it at UNREACHABLE_API makes the send fail, and the
        // saved value is put back before the retry.
        String api = visit.apiurl;
        visit.apiurl = UNREACHABLE_API;
        visit.click_submit(submit);
        // After a failure the button is enabled again and labelled 提交, which is what allows a
        // second attempt on the same screen.
        waitFor(submit::isEnabled);
        assertEquals("提交失败！", latestToast());
        assertEquals("提交", submit.getText().toString());
        visit.apiurl = api;
        visit.click_submit(submit);
        waitFor(() -> "完成".contentEquals(submit.getText()));
        assertEquals("提交成功！", latestToast());

        // a 4000x3000 photo for 800x1000 is read at a quarter of its width
        android.graphics.BitmapFactory.Options photo = new android.graphics.BitmapFactory.Options();
        photo.outWidth = 4000;
        photo.outHeight = 3000;
        assertEquals(4, CustomerVisitActivity.calculateInSampleSize(photo, 800, 1000));
    }

    @Test
    public void paymentForAChosenStoreIsStoredAndListedFirstInTheRecords() throws Exception {
        AddPayActivity blank = start(AddPayActivity.class);
        blank.findViewById(R.id.addpay_selectcustomer).performClick();
        final AddPayActivity pay = chooseStore(AddPayActivity.class);
        assertEquals("好邻居便利店", text(pay, R.id.addpay_storename));
        // Gives the screen 1.1 seconds to fill the payment date before its yyyy-MM-dd HH:mm:ss
        // form is checked.
        settle(1100);
        assertTrue(text(pay, R.id.addpay_pay_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        type(pay, R.id.addpay_payjine, "88.50");
        type(pay, R.id.addpay_notes, "本周货款");
        pay.findViewById(R.id.addpay_radio_weichat).performClick();
        ((CheckBox) pay.findViewById(R.id.addpay_box_print)).setChecked(true);
        // Submit first asks for confirmation; the positive button starts the save, and its toast
        // arrives asynchronously.
        pay.findViewById(R.id.addpay_submit).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "添加成功".equals(latestToast()));

        final PayRecordsActivity records = start(PayRecordsActivity.class);
        final ListView rows = (ListView) records.findViewById(R.id.payrecord_listview);
        waitFor(() -> rows.getAdapter() != null);
        // The newest payment is expected in the first row, its texts in layout order: store at
        // index 0, method at 3, clerk at 4, amount with a yuan sign and two decimals at 5, note at
        // 6.
        java.util.List<String> newest = texts(rows.getAdapter().getView(0, null, rows));
        assertEquals("好邻居便利店", newest.get(0));
        assertEquals("微信", newest.get(3));
        assertEquals("张三", newest.get(4));
        assertEquals("￥88.50", newest.get(5));
        assertEquals("本周货款", newest.get(6));
        // The first page holds 5 rows; scrolling to the end is expected to load more rows up to 8,
        // and the sixth row was paid by another method.
        assertEquals(5, rows.getAdapter().getCount());
        scrollToEnd(rows);
        waitFor(() -> rows.getAdapter().getCount() == 8);
        assertEquals("其他", texts(rows.getAdapter().getView(5, null, rows)).get(3));
    }

    @Test
    public void paymentNeedsStoreAmountNoteAndMethod() throws Exception {
        AddPayActivity pay = start(AddPayActivity.class);
        // Each row holds the field id to fill (null for none), its value, and the toast expected
        // on the next submit. The rows show the fields are checked in order: store, amount, note,
        // then method.
        String[][] steps = {
                {null, null, "店铺名称不能为空"},
                {"addpay_storename", "好邻居便利店", "收款金额不能为空"},
                {"addpay_payjine", "10", "说明备注不能为空"},
                {"addpay_notes", "货款", "付款方式不能为空"},
        };
        for (String[] step : steps) {
            if (step[0] != null) {
                type(pay, pay.getResources().getIdentifier(step[0], "id", pay.getPackageName()), step[1]);
            }
            pay.findViewById(R.id.addpay_submit).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle(0);
            assertEquals(step[2], latestToast());
        }
        // Cash and other exclude each other: tapping other clears cash, and tapping other again
        // clears it as well, so no method is left and submit again reports it missing.
        pay.findViewById(R.id.addpay_radio_xinjin).performClick();
        pay.findViewById(R.id.addpay_radio_other).performClick();
        assertTrue(!((CheckBox) pay.findViewById(R.id.addpay_radio_xinjin)).isChecked());
        pay.findViewById(R.id.addpay_radio_other).performClick();
        pay.findViewById(R.id.addpay_submit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0);
        assertEquals("付款方式不能为空", latestToast());
    }

    @Test
    public void visitRecordsPageGetsItsParameterConfigAndAServerAcceptedSign() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), v2_xundianjilu.class).putExtra("param", "1");
        v2_xundianjilu page = start(v2_xundianjilu.class, intent);
        assertEquals("file:///android_asset/xundianjilu.html?param=1", shadowOf((DWebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        JSONObject config = new JSONObject(page.get_config());
        assertEquals("张三", config.getString("clerk_name"));
        assertEquals("13800000001", config.getString("clerk_mobile"));
        Map<String, String> form = new HashMap<String, String>();
        form.put("clerk_id", "1");
        form.put("mchid", "10001");
        // The form is signed as JSON before the sign entry is added, with rand taken from
        // getLocationTime. The server accepting it, with errcode 0 and 2 pages, shows that
        // createSign matches the server's check.
        form.put("rand", page.getLocationTime());
        form.put("p", "1");
        form.put("sign", page.createSign(new JSONObject(form).toString()));
        JSONObject answer = post(config.getString("apiurl") + "app/collection_record", form);
        assertEquals(0, answer.getInt("errcode"));
        assertEquals(2, answer.getInt("total_pages"));
    }
}
