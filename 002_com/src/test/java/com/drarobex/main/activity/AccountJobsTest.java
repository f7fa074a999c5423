package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.abilvcha.main.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import unnamed.AccountManager;
import unnamed.ApiServer;
import unnamed.AppHelper;
import unnamed.HelpDialog;

/** Each account job as a user goes through it, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private ApiServer server;
    private AccountManager account;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        AccountManager.instance = null;
        account = AccountManager.getInstance();
        AccountManager.customBaseUrl = server.url();
        AccountManager.privacyAccepted = true;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    // The signed request whose last form value (all keys are hidden, so they share one) is the given text
    private boolean received(String lastValue) {
        for (ApiServer.Received r : server.requests()) {
            if (r.params != null && lastValue.equals(r.params.get(""))) {
                return true;
            }
        }
        return false;
    }

    private void registered() {
        account.setToken("session");
        account.setPhone("someone");
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // The reply's keys are blank as the client's, so its data lands where the message is read: the screen shows it
    private void showsServerAnswer(Activity screen) throws InterruptedException {
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("{"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void guestSignInReachesServerAndIsParsed() throws Exception {
        AppHelper.vpnPrepared = false;
        Robolectric.buildActivity(DrarobexSettingActivity.class).setup();
        await(() -> AppHelper.vpnPrepared && account.refreshTask == null);
        ApiServer.Received first = server.requests().get(0);
        assertNotNull("signed", first.params);
        assertFalse("blank keys leave the token blank", account.isLoggedIn());
    }

    @Test
    public void logIn() throws Exception {
        DrarobexLoginActivity a = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        type(a, R.id.login_activity_username, "someone");
        type(a, R.id.login_activity_password, "secret1");
        a.showPasswordIcon.performClick();
        assertTrue(a.passwordInput.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        a.findViewById(R.id.login_activity_login).performClick();
        await(() -> received("secret1"));
        showsServerAnswer(a);
    }

    @Test
    public void logInWithServerDown() throws Exception {
        server.stop();
        DrarobexLoginActivity a = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        type(a, R.id.login_activity_username, "someone");
        type(a, R.id.login_activity_password, "secret1");
        a.findViewById(R.id.login_activity_login).performClick();
        await(() -> a.getString(R.string.login_activity_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void register() throws Exception {
        DrarobexLoginActivity a = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        a.findViewById(R.id.login_activity_register_model_group).performClick();
        type(a, R.id.login_activity_username, "newcomer");
        type(a, R.id.login_activity_password, "secret1");
        type(a, R.id.login_activity_password_tips, "my pet");
        a.tipsHelpView.performClick();
        HelpDialog help = (HelpDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.password_tips_help_title), help.titleView.getText().toString());
        help.positiveButton.performClick();
        a.findViewById(R.id.login_activity_login).performClick();
        await(() -> received("my pet"));
        showsServerAnswer(a);
    }

    @Test
    public void changePassword() throws Exception {
        registered();
        DrarobexSettingActivity setting = Robolectric.buildActivity(DrarobexSettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_change_password).performClick();
        DrarobexChangePasswordActivity a = next(setting, DrarobexChangePasswordActivity.class);
        type(a, R.id.change_password_activity_password, "secret1");
        type(a, R.id.change_password_activity_new_password, "secret2");
        type(a, R.id.change_password_activity_new_password_ext, "secret2");
        a.changeButton.performClick();
        await(() -> received("secret2"));
        showsServerAnswer(a);
    }

    @Test
    public void resetForgottenPassword() throws Exception {
        DrarobexLoginActivity login = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        login.findViewById(R.id.login_activity_forget_password).performClick();
        DrarobexForgetPasswordActivity a = next(login, DrarobexForgetPasswordActivity.class);
        assertEquals(View.GONE, a.pwdTip1Input.getVisibility());
        type(a, R.id.forget_password_activity_user_name, "someone");
        type(a, R.id.forget_password_activity_pwd_tip, "my pet");
        type(a, R.id.forget_password_activity_new_password, "secret3");
        a.confirmButton.performClick();
        await(() -> received("secret3"));
        showsServerAnswer(a);
    }

    @Test
    public void setSecurityQuestion() throws Exception {
        registered();
        DrarobexSettingActivity setting = Robolectric.buildActivity(DrarobexSettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_account_safe).performClick();
        DrarobexForgetPasswordActivity a = next(setting, DrarobexForgetPasswordActivity.class);
        assertEquals(View.GONE, a.userNameInput.getVisibility());
        type(a, R.id.forget_password_activity_new_password, "secret1");
        type(a, R.id.forget_password_activity_pwd_tip1, "first pet");
        type(a, R.id.forget_password_activity_pwd_tip2, "rex");
        a.confirmButton.performClick();
        await(() -> received("rex"));
        showsServerAnswer(a);
    }

    @Test
    public void logOutStartsGuestSession() throws Exception {
        registered();
        DrarobexSettingActivity setting = Robolectric.buildActivity(DrarobexSettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_logout).performClick();
        HelpDialog dialog = (HelpDialog) ShadowDialog.getLatestDialog();
        dialog.positiveButton.performClick();
        assertFalse(dialog.isShowing());
        assertFalse(account.hasPhone());
        assertNull(account.getToken());
        assertEquals(View.GONE, setting.findViewById(R.id.setting_logout).getVisibility());
        await(() -> !server.requests().isEmpty() && account.refreshTask == null);
        assertNotNull(server.requests().get(0).params);
    }
}
