/*
 * Tests the merchant flows reached from login: storing a merchant configuration, registering a new
 * merchant with an SMS code, and recovering an administrator's password. Each flow is followed by
 * a real login through logsIn(). Forms are filled with type(), and actions are triggered by
 * calling the activities' handler methods or clicking their buttons. Results are read from toasts,
 * dialogs, preferences and the next started Intent. SMS codes are read back with
 * StandInServer.lastSms() for the phone number used. Field checks are exercised in the order the
 * forms apply them: each step fixes one field and expects the next message.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import static com.example.kyle.yixinu_jinxiao_v1.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Button;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.utils.ACache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MerchantSetupTest {

    @Before
    public void setUp() throws Exception {
        freshDevice();
    }

    /** Logs in on the login screen and answers whether Home opened. */
    private static boolean logsIn(String username, String password) throws Exception {
        // Waits until login either finishes or its button returns to "登录". nextStarted() is read
        // only when login finished, so a refused login leaves the started queue untouched.
        final Main2Activity login = start(Main2Activity.class);
        type(login, R.id.login_user, username);
        type(login, R.id.login_pwd, password);
        final Button button = (Button) login.findViewById(R.id.login_btn);
        button.performClick();
        waitFor(() -> login.isFinishing() || "登录".contentEquals(button.getText()));
        return login.isFinishing() && HomeActivity.class.getName().equals(nextStarted().getComponent().getClassName());
    }

    @Test
    public void merchantConfigStoresTheServersMerchantSoItsClerksCanLogIn() throws Exception {
        final LoginconfigActivity config = start(LoginconfigActivity.class);
        final Button submit = (Button) config.findViewById(R.id.tijiao);
        // Missing fields are reported by toast in order: the merchant code before the verify code.
        submit.performClick();
        assertEquals("请输入商户编码！", latestToast());
        type(config, R.id.login_config_code, "10001");
        submit.performClick();
        assertEquals("请输入校验码！", latestToast());

        type(config, R.id.login_config_verify_code, "000000");
        submit.performClick();
        // A wrong verify code ends with the button label back at "提交" and an error dialog.
        waitFor(() -> "提交".contentEquals(submit.getText()));
        assertTrue(dialogText().contains("商户编码或校验码错误"));

        // With 886622 the configuration is saved: apiurl and key are stored, and the login screen
        // then shows the merchant name.
        type(config, R.id.login_config_verify_code, "886622");
        submit.performClick();
        waitFor(config::isFinishing);
        assertEquals(Main2Activity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("https://api.shop.example/m10001/", prefs().getString("apiurl", ""));
        assertEquals("k10001-5a7d2c", prefs().getString("key", ""));
        assertEquals("示例商贸", text(start(Main2Activity.class), R.id.login_config));
        assertTrue(logsIn("zhangsan", "123456"));
    }

    @Test
    public void registrationCreatesAMerchantWhoseAdministratorCanLogIn() throws Exception {
        final Main2Activity login = start(Main2Activity.class);
        // The protocol text comes from the cache the login screen fills, so it is awaited before
        // registration opens.
        waitFor(() -> ACache.get(login).getAsString("registerProtocol") != null);
        zhuceshanghuActivity declined = start(zhuceshanghuActivity.class);
        assertTrue(dialogText().contains("3. 平台按套餐提供开单、客户、库存等服务。"));
        // bt2 on the protocol dialog declines: the screen finishes and login is started.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt2).performClick();
        assertTrue(declined.isFinishing());
        assertEquals(Main2Activity.class.getName(), nextStarted().getComponent().getClassName());

        final zhuceshanghuActivity register = start(zhuceshanghuActivity.class);
        Dialog protocol = ShadowDialog.getLatestDialog();
        // bt3 accepts and closes the dialog. The address fields are then filled from the test
        // location: the region as "province,city,district," and the street separately.
        protocol.findViewById(R.id.bt3).performClick();
        assertFalse(protocol.isShowing());
        settle(0);
        assertEquals("北京市,北京市,东城区,", text(register, R.id.lianxidizhi));
        assertEquals("东长安街1号", text(register, R.id.lianxidizhi2));

        type(register, R.id.shanghumingcheng, "新开小超市");
        type(register, R.id.shoujihaoma, "13911112222");
        final Button sms = (Button) register.findViewById(R.id.button_duanxinfasong);
        // Sending the code switches the button to a countdown whose text ends in "s后重新发送".
        register.button_duanxinfasong_action(sms);
        waitFor(() -> sms.getText().toString().endsWith("s后重新发送"));
        assertEquals("验证码已发送", latestToast());
        type(register, R.id.duanxinyanzhengma, StandInServer.lastSms("13911112222"));
        type(register, R.id.denglumima, "secret88");
        type(register, R.id.denglumima2, "secret88");
        type(register, R.id.lianxiren, "陈老板");
        register.button_tijiaoziliao_action(null);
        // The result dialog lists the new merchant, numbered 10004, whose id and name are also
        // stored in preferences.
        waitFor(() -> dialogText().contains("商户号："));
        String shown = dialogText();
        String mchid = prefs().getString("mchid", "");
        assertEquals("10004", mchid);
        assertEquals("新开小超市", prefs().getString("mchname", ""));
        assertTrue(shown.contains("管理后台：https://api.shop.example/admin/m10004"));
        assertTrue(shown.contains("手机号：13911112222"));
        assertTrue(shown.contains("商户号：10004"));
        assertTrue(shown.matches("(?s).*校验码：\\d{6}.*"));
        Dialog result = ShadowDialog.getLatestDialog();
        // bt2 copies the dialog's details to the clipboard and relabels itself; bt3 then closes
        // and finishes registration.
        result.findViewById(R.id.bt2).performClick();
        assertEquals("已复制", ((Button) result.findViewById(R.id.bt2)).getText().toString());
        ClipboardManager clipboard = (ClipboardManager) register.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("管理后台：https://api.shop.example/admin/m10004\n手机号：13911112222\n"));
        result.findViewById(R.id.bt3).performClick();
        assertTrue(register.isFinishing());
        // The started login screen is taken off the queue, so logsIn() reads its own result.
        nextStarted();

        // The administrator logs in with the phone number as user name and the chosen password.
        assertTrue(logsIn("13911112222", "secret88"));
        assertEquals("陈老板", prefs().getString("clerk_name", ""));
    }

    @Test
    public void registrationChecksEachFieldInOrder() throws Exception {
        zhuceshanghuActivity register = start(zhuceshanghuActivity.class);
        // Each row types one value and submits; the expected toast is for the first check still
        // failing. For example, once "新开小超市" passes the name check, the phone message follows, and
        // "Chen" fails the contact check that asks for Chinese.
        String[][] steps = {
                {"shanghumingcheng", "新", "商户名称必须填写两个字以的中文、数字或者英文的组合！"},
                {"shanghumingcheng", "新开小超市", "手机号码不符合格式！"},
                {"shoujihaoma", "1391111", "手机号码不符合格式！"},
                {"shoujihaoma", "13911112222", "短信验证码不符合格式！"},
                {"duanxinyanzhengma", "12345", "短信验证码不符合格式！"},
                {"duanxinyanzhengma", "123456", "请设置一个6位以上的密码！"},
                {"denglumima", "12345", "请设置一个6位以上的密码！"},
                {"denglumima", "secret88", "两次密码输入不一致！"},
                {"denglumima2", "secret88", "联系人必须填写两个字以上的中文！"},
                {"lianxiren", "Chen", "联系人必须填写两个字以上的中文！"},
        };
        for (String[] step : steps) {
            // Fields are looked up by resource name, so each row can name its field as a string.
            type(register, register.getResources().getIdentifier(step[0], "id", register.getPackageName()), step[1]);
            register.button_tijiaoziliao_action(null);
            assertEquals(step[0] + "=" + step[1], step[2], latestToast());
        }
        // The send-code action checks the phone format too, but answers with a dialog instead of a
        // toast.
        type(register, R.id.shoujihaoma, "1391111");
        register.button_duanxinfasong_action(null);
        assertTrue(dialogText().contains("手机号码不符合格式！"));
    }

    @Test
    public void aWrongSmsCodeIsRefusedAndTheFormCanBeSentAgain() throws Exception {
        final zhuceshanghuActivity register = start(zhuceshanghuActivity.class);
        type(register, R.id.shanghumingcheng, "新开小超市");
        type(register, R.id.shoujihaoma, "13911112222");
        register.button_duanxinfasong_action(null);
        waitFor(() -> !StandInServer.lastSms("13911112222").isEmpty());
        // Picks a six-digit code that is sure to differ from the one sent.
        String wrong = StandInServer.lastSms("13911112222").equals("000000") ? "111111" : "000000";
        type(register, R.id.duanxinyanzhengma, wrong);
        type(register, R.id.denglumima, "secret88");
        type(register, R.id.denglumima2, "secret88");
        type(register, R.id.lianxiren, "陈老板");
        final Button submit = (Button) register.findViewById(R.id.tijiaoziliao);
        register.button_tijiaoziliao_action(submit);
        // The label returning to "提交资料" marks the end of the refused request, after which no
        // merchant id may be stored.
        waitFor(() -> "提交资料".contentEquals(submit.getText()));
        assertTrue(dialogText().contains("短信验证码错误或已过期"));
        assertEquals("", prefs().getString("mchid", ""));
    }

    @Test
    public void passwordRecoveryResetsTheAdministratorsPasswordAndStoresTheMerchant() throws Exception {
        final v2_findpwd recover = start(v2_findpwd.class);
        type(recover, R.id.shanghumingcheng, "示例商贸");
        type(recover, R.id.shoujihaoma, "13900000001");
        final Button send = (Button) recover.findViewById(R.id.button_sendmsg);
        recover.button_sendmsg_action(send);
        waitFor(() -> send.getText().toString().endsWith("s后重新发送"));
        assertEquals("验证码已发送", latestToast());
        type(recover, R.id.duanxinyanzhengma, StandInServer.lastSms("13900000001"));
        type(recover, R.id.denglumima, "newpass99");
        type(recover, R.id.denglumima2, "newpass99");
        // Only the merchant name is made wrong, so the refusal that follows comes from the name
        // not matching the phone's merchant.
        type(recover, R.id.shanghumingcheng, "别家商贸");
        recover.submit(null);
        waitFor(() -> dialogText().contains("商户名称与手机号不符"));
        type(recover, R.id.shanghumingcheng, "示例商贸");
        recover.submit(null);
        // On success the dialog shows merchant 10001 with its verify code 886622, and mchid and
        // apiurl are stored as the configuration screen would store them.
        waitFor(() -> dialogText().contains("商户号：10001"));
        assertTrue(dialogText().contains("手机号：13900000001"));
        assertTrue(dialogText().contains("校验码：886622"));
        assertEquals("10001", prefs().getString("mchid", ""));
        assertEquals("https://api.shop.example/m10001/", prefs().getString("apiurl", ""));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt3).performClick();
        assertTrue(recover.isFinishing());
        nextStarted();

        // The old password admin888 no longer logs in; the new one does.
        assertFalse(logsIn("13900000001", "admin888"));
        assertTrue(logsIn("13900000001", "newpass99"));

        final v2_findpwd other = start(v2_findpwd.class);
        // This number can receive a code but has no administrator account, so it is refused only
        // at submit.
        type(other, R.id.shoujihaoma, "13900000002");
        other.button_sendmsg_action(other.findViewById(R.id.button_sendmsg));
        waitFor(() -> !StandInServer.lastSms("13900000002").isEmpty());
        type(other, R.id.duanxinyanzhengma, StandInServer.lastSms("13900000002"));
        type(other, R.id.denglumima, "newpass99");
        type(other, R.id.denglumima2, "newpass99");
        other.submit(null);
        waitFor(() -> dialogText().contains("该手机号没有管理员账号"));
    }

    @Test
    public void passwordRecoveryChecksEachFieldInOrder() throws Exception {
        v2_findpwd recover = start(v2_findpwd.class);
        // The merchant name stays empty throughout, yet the first message concerns the phone, so
        // the name is not checked before these fields. Each dialog is dismissed before the next
        // step.
        String[][] steps = {
                {"shoujihaoma", "139", "手机号码不符合格式！"},
                {"shoujihaoma", "13900000001", "短信验证码不符合格式！"},
                {"duanxinyanzhengma", "123456", "请设置一个6位以上的密码！"},
                {"denglumima", "newpass99", "两次密码输入不一致！"},
        };
        for (String[] step : steps) {
            type(recover, recover.getResources().getIdentifier(step[0], "id", recover.getPackageName()), step[1]);
            recover.submit(null);
            assertTrue(step[2], dialogText().contains(step[2]));
            ShadowDialog.getLatestDialog().dismiss();
        }
        type(recover, R.id.shoujihaoma, "139");
        recover.button_sendmsg_action(null);
        assertTrue(dialogText().contains("手机号码不符合格式！"));
        ShadowDialog.getLatestDialog().dismiss();
        // a number with no merchant: the server refuses, and the button can be used again
        type(recover, R.id.shoujihaoma, "13900000099");
        final Button send = (Button) recover.findViewById(R.id.button_sendmsg);
        recover.button_sendmsg_action(send);
        waitFor(() -> dialogText().contains("该手机号未注册商户"));
        // After the refusal the button is clickable again and shows its original label, not a
        // countdown.
        assertTrue(send.isClickable());
        assertEquals("发送验证码", send.getText().toString());
    }
}
