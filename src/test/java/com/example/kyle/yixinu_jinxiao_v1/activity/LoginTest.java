/*
 * Tests the launcher and the login screen (Main2Activity) under Robolectric: the splash caching
 * server data, clerk login, the checks that refuse a login, login with the cached test account,
 * and the update prompt. Each test resets state with freshDevice() and starts activities through
 * the shared helpers. Outcomes are checked through stored preferences, ACache entries, toasts,
 * dialogs and the next started Intent. Server replies arrive asynchronously, so results are
 * awaited with waitFor() before they are asserted.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import static com.example.kyle.yixinu_jinxiao_v1.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;
import android.widget.Button;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.update.UpdateChecker;
import com.example.kyle.yixinu_jinxiao_v1.utils.ACache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        freshDevice();
    }

    @Test
    public void launcherCachesProtocolTestAccountAndUpdateThenOpensLogin() throws Exception {
        // The splash hands over to login at once and finishes; the cache entries are filled
        // afterwards, so they are awaited rather than read straight away.
        SplashActivity splash = start(SplashActivity.class);
        assertEquals(Main2Activity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        final ACache cache = ACache.get(splash);
        waitFor(() -> cache.getAsString("testAccount_apiurl") != null && cache.getAsString("appupdate_version") != null);
        assertTrue(cache.getAsString("registerProtocol").startsWith("商户注册协议\n1."));
        assertEquals("10003", cache.getAsString("testAccount_mchid"));
        assertEquals("demo", cache.getAsString("testAccount_username"));
        assertEquals("https://api.shop.example/m10003/", cache.getAsString("testAccount_apiurl"));
        assertEquals("1", cache.getAsString("appupdate_version"));
    }

    @Test
    public void clerkLogsInAndOpensHome() throws Exception {
        // The merchant is configured before the activity starts, because the login screen shows
        // the merchant name from that configuration.
        configuredMerchant();
        final Main2Activity login = start(Main2Activity.class);
        assertEquals("示例商贸", text(login, R.id.login_config));
        type(login, R.id.login_user, "zhangsan");
        type(login, R.id.login_pwd, "123456");
        login.findViewById(R.id.login_btn).performClick();
        waitFor(login::isFinishing);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, prefs().getInt("clerk_id", 0));
        assertEquals("张三", prefs().getString("clerk_name", ""));
        assertEquals("业务员", prefs().getString("clerk_role_name", ""));
        // The token must be a new one for clerk 1, not the value stored before login.
        assertTrue(prefs().getString("token", "").startsWith("t1-"));
        assertFalse(prefs().getString("token", "").equals("t1-initial"));
        assertTrue(prefs().getString("clerk_info", "").contains("\"mchname\":\"示例商贸\""));
    }

    @Test
    public void loginRefusesEmptyFieldsMissingConfigWrongPasswordAndAnUnreachableServer() throws Exception {
        // The checks run in order on one screen: empty user, then empty password, then no merchant
        // configured. Each message appears only once the previous field is filled.
        final Main2Activity login = start(Main2Activity.class);
        assertEquals("配置商户号", text(login, R.id.login_config));
        final Button button = (Button) login.findViewById(R.id.login_btn);
        button.performClick();
        assertEquals("请输入业务员账号！", latestToast());
        type(login, R.id.login_user, "zhangsan");
        button.performClick();
        assertEquals("请输入密码！", latestToast());
        type(login, R.id.login_pwd, "000000");
        button.performClick();
        assertTrue(dialogText().contains("登录配置错误，请重新配置！"));

        configuredMerchant();
        final Main2Activity configured = start(Main2Activity.class);
        type(configured, R.id.login_user, "zhangsan");
        type(configured, R.id.login_pwd, "000000");
        final Button again = (Button) configured.findViewById(R.id.login_btn);
        again.performClick();
        // The button label returning to "登录" marks the end of the request, whichever way it ended.
        waitFor(() -> "登录".contentEquals(again.getText()));
        assertTrue(dialogText().contains("密码错误"));
        assertFalse(configured.isFinishing());

        // An unreachable host: the button shows "loading.." while the request runs, then returns
        // to its label, and no clerk is stored.
        prefs().edit().putString("apiurl", "https://unreachable.invalid/m10001/").commit();
        final Main2Activity offline = start(Main2Activity.class);
        type(offline, R.id.login_user, "zhangsan");
        type(offline, R.id.login_pwd, "123456");
        final Button third = (Button) offline.findViewById(R.id.login_btn);
        third.performClick();
        assertEquals("loading..", third.getText().toString());
        waitFor(() -> "登录".contentEquals(third.getText()));
        assertFalse(offline.isFinishing());
        assertEquals(0, prefs().getInt("clerk_id", 0));
    }

    @Test
    public void testAccountLogsInWithTheCachedAccountOrSaysItIsMissing() throws Exception {
        Main2Activity login = start(Main2Activity.class);
        final ACache cache = ACache.get(login);
        // The login screen fills the cache when it starts, so the entries are awaited and then
        // removed to make the cached account missing.
        waitFor(() -> cache.getAsString("testAccount_pwd") != null);
        for (String key : new String[]{"registerProtocol", "testAccount_mchid", "testAccount_username", "testAccount_pwd"}) {
            cache.remove(key);
        }
        login.tiyanzhanghao(null);
        assertTrue(dialogText().contains("体验账号错误，暂时无法登录！"));

        // A new login screen fetches the entries again, after which tiyanzhanghao logs in as clerk
        // 4 of merchant 10003.
        final Main2Activity second = start(Main2Activity.class);
        waitFor(() -> cache.getAsString("testAccount_pwd") != null);
        second.tiyanzhanghao(null);
        waitFor(second::isFinishing);
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("10003", prefs().getString("mchid", ""));
        assertEquals(4, prefs().getInt("clerk_id", 0));
        assertEquals("体验员", prefs().getString("clerk_name", ""));

        // After Home has loaded under that account, a further tiyanzhanghao call still completes a
        // login.
        final HomeActivity home = start(HomeActivity.class);
        waitFor(() -> !"00".equals(texts(home.findViewById(R.id.grid1)).get(0)));
        final Main2Activity again = start(Main2Activity.class);
        again.tiyanzhanghao(null);
        waitFor(again::isFinishing);
    }

    @Test
    public void newerCachedVersionOffersTheUpdateWhoseButtonOpensItsUrl() throws Exception {
        ACache cache = ACache.get(org.robolectric.RuntimeEnvironment.getApplication());
        // Version "2" is cached with a one-day lifetime; the login screen answers it with an
        // update dialog.
        cache.put("appupdate_version", "2", 86400);
        cache.put("appupdate_url", "https://api.shop.example/download/app-2.apk", 86400);
        start(Main2Activity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialogText().contains("检测到新版本"));
        // The positive button opens the cached URL through an ACTION_VIEW intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://api.shop.example/download/app-2.apk", browser.getDataString());
        // With the force flag set, UpdateChecker reports status 2 for the same cached version.
        cache.put("appupdate_force", "true", 86400);
        assertEquals(2, new UpdateChecker(org.robolectric.RuntimeEnvironment.getApplication()).getUpdateStatus());

        // A cached version of "1" brings no dialog; ShadowDialog is reset first so an earlier
        // dialog cannot be read by mistake.
        cache.put("appupdate_version", "1", 86400);
        ShadowDialog.reset();
        start(Main2Activity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
