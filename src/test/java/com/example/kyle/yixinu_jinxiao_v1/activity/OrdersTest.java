/*
 * Robolectric tests that drive the sales-order, stock-record, payment-record, customer,
 * goods-picker and sales-ranking screens, then check list rows, started intents, toasts, dialogs
 * and rows in the local orderGoods table. Lists fill in the background, so most checks first wait
 * for an adapter to reach an exact count, and scrollToEnd asks for the next page. row renders an
 * adapter position into a fresh view and reads its texts in order, which is why assertions pick
 * fields by index. goodsPicker opens selectGoods with the extras that the order flow passes, and
 * several tests reuse it.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import static com.example.kyle.yixinu_jinxiao_v1.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.example.kyle.yixinu_jinxiao_v1.DatabaseHelper;
import com.example.kyle.yixinu_jinxiao_v1.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * Every test starts from these two support calls, so the fixed customers, counts and stock
     * figures expected below assume the state they leave behind.
     */
    @Before
    public void setUp() throws Exception {
        freshDevice();
        loggedInClerk();
    }

    /**
     * Waits for an exact count, not a minimum, so a page that brings more or fewer rows than
     * expected keeps the wait going instead of passing early.
     */
    private static ListView loaded(android.app.Activity screen, int list, final int rows) throws Exception {
        final ListView view = (ListView) screen.findViewById(list);
        // getAdapter is null until the screen sets one, and && stops before getCount in that case.
        waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == rows);
        return view;
    }

    /**
     * Passing null as convertView inflates a new row each time, so a recycled view can't carry
     * texts over from another position.
     */
    private static List<String> row(ListView list, int position) {
        return texts(list.getAdapter().getView(position, null, list));
    }

    /**
     * An empty search string is also used by the tests, giving the unfiltered first page of 5
     * goods.
     */
    private static selectGoods goodsPicker(String search) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), selectGoods.class)
                .putExtra("from", "chuohuokaidan").putExtra("user_id", "101").putExtra("goods_name", search);
        return start(selectGoods.class, intent);
    }

    /**
     * Pages hold 5 orders: the first scroll brings the total to 7, a search narrows it to 2, and a
     * row's itemclick4 view opens the detail for order 301.
     */
    @Test
    public void saleOrdersPageSearchAndOpenTheirDetail() throws Exception {
        SaleOrders orders = start(SaleOrders.class);
        final ListView list = loaded(orders, R.id.orderlist1, 5);
        assertEquals("鑫鑫超市", row(list, 0).get(0));
        assertEquals("青岛啤酒500ml", row(list, 0).get(2));
        assertEquals("24 * 5.00", row(list, 0).get(3));
        assertEquals("共24件商品，总额：", row(list, 0).get(4));
        assertEquals("118.00", row(list, 0).get(5));
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getCount() == 7);

        type(orders, R.id.search_val, "好邻居");
        orders.findViewById(R.id.btn_search).performClick();
        ListView found = loaded(orders, R.id.orderlist1, 2);
        assertEquals("可口可乐330ml 等", row(found, 0).get(2));
        // The tap goes to the itemclick4 child inside the row, not to the row itself; the id
        // travels as a string extra, and the list screen finishes once it hands over.
        found.getAdapter().getView(0, null, found).findViewById(R.id.itemclick4).performClick();
        Intent detail = nextStarted();
        assertEquals(OrderdetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("301", detail.getStringExtra("orderid"));
        assertTrue(orders.isFinishing());

        // A new instance is started because the first one is already finishing; back from the list
        // goes to HomeActivity rather than just closing.
        SaleOrders again = start(SaleOrders.class);
        again.onBackPressed();
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Row 0 is order 302; after the confirm dialog is accepted, the toast, a reloaded list, the
     * picker's stock figure and the movement records all show that the order is gone.
     */
    @Test
    public void withdrawnOrderLeavesTheListAndItsStockComesBack() throws Exception {
        final SaleOrders orders = start(SaleOrders.class);
        ListView list = loaded(orders, R.id.orderlist1, 5);
        assertEquals("鑫鑫超市", row(list, 0).get(0));
        list.getAdapter().getView(0, null, list).findViewById(R.id.chehui).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains("你确定要撤回订单吗？"));
        // Only the positive button starts the withdrawal; the wait on the toast confirms that the
        // request has finished.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "订单已撤回".equals(latestToast()));
        // the list is loaded again from page 1, without the withdrawn order
        final ListView reloaded = (ListView) orders.findViewById(R.id.orderlist1);
        // The wait watches row 0 because the withdrawn order was the first row, so a different
        // customer there shows that the reload has happened.
        waitFor(() -> "好邻居便利店".equals(row(reloaded, 0).get(0)));
        scrollToEnd(reloaded);
        // Seven orders minus the withdrawn one leaves 6 across the two pages.
        waitFor(() -> reloaded.getAdapter().getCount() == 6);

        // 24 cans of order 302 are back in the default warehouse: 48 + 24
        ListView goods = loaded(goodsPicker("青岛"), R.id.goodslist2, 1);
        assertEquals("库存：72", row(goods, 0).get(2));
        OutInStoreRecordActivity records = start(OutInStoreRecordActivity.class);
        ListView movements = loaded(records, R.id.recordlist, 5);
        // Only the first page of 5 movements is loaded, so the order number is checked there,
        // where the newest entries appear.
        for (int i = 0; i < movements.getAdapter().getCount(); i++) {
            assertTrue(!row(movements, i).contains("SO202401010002"));
        }
    }

    /**
     * Only the date part of textView3 is compared, because the fixture order carries today's date
     * and its time would tie the test to the clock.
     */
    @Test
    public void orderDetailShowsTheOrderAndItsGoods() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderdetailActivity.class).putExtra("orderid", "301");
        final OrderdetailActivity detail = start(OrderdetailActivity.class, intent);
        ListView goods = loaded(detail, R.id.goodslist, 2);
        assertEquals("好邻居便利店", text(detail, R.id.textView4));
        assertTrue(text(detail, R.id.textView3).startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd ").format(new java.util.Date())));
        assertEquals("0.00", text(detail, R.id.textView8));
        assertEquals("45.00", text(detail, R.id.textView5));
        List<String> first = row(goods, 0);
        assertEquals("可口可乐330ml", first.get(0));
        assertEquals("售价:3.0", first.get(1));
        assertEquals("出库:10", first.get(2));
        assertEquals("赠送:1", first.get(3));
        // Back from the detail starts SaleOrders explicitly instead of simply finishing.
        detail.onBackPressed();
        assertEquals(SaleOrders.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Pages of 5 give 5, then 10, then 14 rows, so the third page holds 4. The loop then needs at
     * least one inbound row whose location text is the transfer entry; the && skips the second
     * field when the first does not match.
     */
    @Test
    public void stockRecordsPageTheMovementsIncludingTheOrdersOnes() throws Exception {
        OutInStoreRecordActivity records = start(OutInStoreRecordActivity.class);
        final ListView list = loaded(records, R.id.recordlist, 5);
        // newest first: today's orders 303, 302, 301
        assertEquals("出库", row(list, 0).get(1));
        assertEquals("金龙鱼食用油5L/2", row(list, 0).get(2));
        assertEquals("总仓/销售出库", row(list, 0).get(3));
        assertEquals("SO202401010003", row(list, 0).get(4));
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getCount() == 10);
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getCount() == 14);
        boolean received = false;
        for (int i = 0; i < 14; i++) {
            received |= row(list, i).get(1).equals("入库") && row(list, i).get(3).equals("二号仓/调拨入库");
        }
        assertTrue(received);
    }

    /**
     * Each paged screen gets one failed page load and one retry; then the customer list goes
     * offline and back, and finally two screens that load only once are checked.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void failedRequestsAreReportedAndAFailedPageIsAskedForAgain() throws Exception {
        Class<?>[] screens = {SaleOrders.class, OutInStoreRecordActivity.class, PayRecordsActivity.class,
                CustomerManagerActivity.class, selectCur.class, selectGoods.class};
        int[] lists = {R.id.orderlist1, R.id.recordlist, R.id.payrecord_listview, R.id.customer_listview, R.id.curlist, R.id.goodslist2};
        for (int i = 0; i < screens.length; i++) {
            // selectGoods needs the order-flow extras, so it goes through goodsPicker; the others
            // start bare, which is what the unchecked cast is for.
            CommonActivity screen = screens[i] == selectGoods.class ? goodsPicker("") : start((Class<CommonActivity>) screens[i]);
            final ListView list = loaded(screen, lists[i], 5);
            // The apiurl field is swapped only for the next page request and restored afterwards,
            // so the retry reaches the real address again.
            String api = screen.apiurl;
            screen.apiurl = UNREACHABLE_API;
            // Clearing toasts keeps an error toast left by the previous screen from satisfying
            // this wait too early.
            ShadowToast.reset();
            scrollToEnd(list);
            waitFor(() -> "网络错误！".equals(latestToast()));
            // The screen's class name is the failure message, so a loading dialog left open points
            // to the screen at fault.
            assertFalse(screens[i].getName(), ShadowDialog.getLatestDialog().isShowing());
            screen.apiurl = api;
            scrollToEnd(list);
            // The check is greater than 5 rather than an exact count because each screen's fixture
            // has a different number of further rows; growth shows that the failed page was asked
            // for again.
            waitFor(() -> list.getAdapter().getCount() > 5);
        }

        // offline: the customer list says so and asks for the page once the network is back
        CustomerManagerActivity customers = start(CustomerManagerActivity.class);
        final ListView rows = loaded(customers, R.id.customer_listview, 5);
        // The connected NetworkInfo is kept before it is cleared, so the same object can be put
        // back.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) customers.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo connected = ((ConnectivityManager) customers.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        scrollToEnd(rows);
        // There is no wait here, so the offline toast must be shown within the scroll call itself.
        assertEquals("当前无网络连接", latestToast());
        network.setActiveNetworkInfo(connected);
        scrollToEnd(rows);
        waitFor(() -> rows.getAdapter().getCount() == 7);

        // screens of one answer: the failure closes the wait and is said
        SaleRankActivity rank = start(SaleRankActivity.class);
        loaded(rank, R.id.goodslist, 4);
        rank.apiurl = UNREACHABLE_API;
        ShadowToast.reset();
        rank.findViewById(R.id.button2).performClick();
        waitFor(() -> "网络错误！".equals(latestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The detail screen is started fresh, so the unreachable address goes into the stored
        // apiurl preference instead of a field on a running instance.
        prefs().edit().putString("apiurl", UNREACHABLE_API).commit();
        ShadowToast.reset();
        start(OrderdetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderdetailActivity.class).putExtra("orderid", "301"));
        waitFor(() -> "网络错误！".equals(latestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void returnGoodsOpensItsLayout() {
        assertTrue(texts(start(ReturnGoodsActivity.class).getWindow().getDecorView()).contains("退货"));
    }

    /**
     * Tabs button, button2 and button4 list 4, 8 and 9 goods; the same product shows 24 in the
     * first period and 124 in the last.
     */
    @Test
    public void salesRankingTabsRankGoodsOverTheirPeriods() throws Exception {
        SaleRankActivity rank = start(SaleRankActivity.class);
        ListView list = loaded(rank, R.id.goodslist, 4);
        assertEquals("青岛啤酒500ml", row(list, 0).get(0));
        assertEquals("24", row(list, 0).get(1));
        assertEquals("120.00", row(list, 0).get(2));
        rank.findViewById(R.id.button2).performClick();
        list = loaded(rank, R.id.goodslist, 8);
        assertEquals("蒙牛纯牛奶", row(list, 0).get(0));
        assertEquals("40", row(list, 0).get(1));
        rank.findViewById(R.id.button4).performClick();
        list = loaded(rank, R.id.goodslist, 9);
        assertEquals("青岛啤酒500ml", row(list, 0).get(0));
        assertEquals("124", row(list, 0).get(1));
        rank.findViewById(R.id.button).performClick();
        loaded(rank, R.id.goodslist, 4);
        // two tabs tapped at once: only the last tab's goods are listed
        rank.findViewById(R.id.button2).performClick();
        rank.findViewById(R.id.button4).performClick();
        list = loaded(rank, R.id.goodslist, 9);
        // settle gives any slower answer to the button2 tap time to arrive, and the count and top
        // figure are checked again after it.
        settle(500);
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("124", row(list, 0).get(1));
    }

    /**
     * A tap on itemclick2 writes a line to orderGoods with num 1, total 3.0 and unit 瓶 for goods
     * 201. With delivery_warehouse set to 0 the same good shows 120 in stock instead of 100, and a
     * picker opened from transferapply returns to v2_diaobo.
     */
    @Test
    public void goodsPickerSearchesAddsToTheOrderAndReturns() throws Exception {
        selectGoods picker = goodsPicker("");
        ListView list = loaded(picker, R.id.goodslist2, 5);
        assertEquals("库存：100", row(list, 0).get(2));
        type(picker, R.id.search_val, "可乐");
        picker.findViewById(R.id.btn_search).performClick();
        list = loaded(picker, R.id.goodslist2, 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.itemclick2).performClick();
        assertEquals("可口可乐330ml +1", latestToast());
        // The order line is read straight from the database, since the picker's only visible sign
        // of the tap is a toast.
        SQLiteDatabase db = new DatabaseHelper(picker).getWritableDatabase();
        Cursor line = db.rawQuery("select goods_name, num, price, total, store_num, danwei from orderGoods where goods_id = ?", new String[]{"201"});
        assertTrue(line.moveToFirst());
        assertEquals(1, line.getInt(1));
        assertEquals(3.0, line.getDouble(3), 1e-9);
        assertEquals("瓶", line.getString(5));
        picker.onBackPressed();
        assertEquals(v2_chuhuo.class.getName(), nextStarted().getComponent().getClassName());

        prefs().edit().putInt("delivery_warehouse", 0).commit();
        ListView all = loaded(goodsPicker("可乐"), R.id.goodslist2, 1);
        assertEquals("库存：120", row(all, 0).get(2));
        Intent transfer = new Intent(RuntimeEnvironment.getApplication(), selectGoods.class).putExtra("from", "transferapply").putExtra("user_id", "0");
        start(selectGoods.class, transfer).onBackPressed();
        assertEquals(v2_diaobo.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * The stock is 2, so two taps succeed and the third opens the shortage dialog; the line keeps
     * num 2 and total 4.0, that is 2 × 2.0.
     */
    @Test
    public void goodsPickerCountsRepeatTapsAndStopsAtTheStock() throws Exception {
        selectGoods picker = goodsPicker("农夫");
        ListView list = loaded(picker, R.id.goodslist2, 1);
        assertEquals("库存：2", row(list, 0).get(2));
        list.getAdapter().getView(0, null, list).findViewById(R.id.itemclick2).performClick();
        assertEquals("农夫山泉550ml +1", latestToast());
        list.getAdapter().getView(0, null, list).findViewById(R.id.itemclick2).performClick();
        assertEquals("农夫山泉550ml +2", latestToast());
        list.getAdapter().getView(0, null, list).findViewById(R.id.itemclick2).performClick();
        assertTrue(dialogText().contains("库存不足！"));
        Cursor line = new DatabaseHelper(picker).getWritableDatabase().rawQuery("select num, total from orderGoods where goods_id = 203", null);
        assertTrue(line.moveToFirst());
        assertEquals(2, line.getInt(0));
        assertEquals(4.0, line.getDouble(1), 1e-9);
    }
}
