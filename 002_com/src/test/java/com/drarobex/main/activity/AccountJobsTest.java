/*
 * Drives the login, register, change-password, reset and security-question screens through their
 * real views against an ApiServer started fresh for each test, then waits for the request to
 * arrive and for the screen to show the reply. setUp clears the AccountManager singleton and
 * points it at the server before any screen is built, so each test starts as a guest against a new
 * base URL, and tearDown stops the server. received finds a request by its form value, and
 * showsServerAnswer checks the reply came back as a toast while the screen stayed open.
 */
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

    /**
     * A new server per test, so requests() holds only what the current test caused.
     */
    private ApiServer server;
    /**
     * Taken from the singleton after it is reset, so it is the same instance the screens use.
     */
    private AccountManager account;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        // Dropping the singleton discards any token or phone left by an earlier test in the same
        // JVM.
        AccountManager.instance = null;
        account = AccountManager.getInstance();
        // Must be set before a screen is built, since the screens send their calls through the
        // account as soon as they act.
        AccountManager.customBaseUrl = server.url();
        // Set so each test runs as if the user has already accepted the privacy terms.
        AccountManager.privacyAccepted = true;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs the main looper on each pass so results posted from background threads reach the
     * screens; gives up after 10 seconds, sleeping 20 ms between checks.
     */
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

    /**
     * setText fires the fields' text watchers, so button states update just as when a user types.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    // The signed request whose last form value (all keys are hidden, so they share one) is the given text
    private boolean received(String lastValue) {
        // Scans every request received so far, in arrival order.
        for (ApiServer.Received request : server.requests()) {
            // Requests without parsed form values are skipped; a match on the typed text ties a
            // request to the screen that sent it.
            if (request.params != null && lastValue.equals(request.params.get(""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the account a token and phone so the settings screens treat the user as signed in.
     */
    private void registered() {
        account.setToken("session");
        account.setPhone("someone");
    }

    /**
     * Takes the intent the given screen started, checks its class and builds that screen with it,
     * so the extras set by the caller reach the new screen.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // The reply's keys are blank as the client's, so its data lands where the message is read: the screen shows it
    private void showsServerAnswer(Activity screen) throws InterruptedException {
        // Waits for any toast, because the reply arrives on a background thread.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The text starting with a brace shows the raw reply body was what the screen displayed.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("{"));
        // The screen stays open since the reply is not read as a success.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void guestSignInReachesServerAndIsParsed() throws Exception {
        // Cleared first so the wait below only passes once this run has set it again.
        AppHelper.vpnPrepared = false;
        // Building the settings screen as a guest is what starts the guest sign-in.
        Robolectric.buildActivity(DrarobexSettingActivity.class).setup();
        // Waits both for the preparation flag and for the refresh task to be cleared, so the
        // request and its parsing have both finished.
        await(() -> AppHelper.vpnPrepared && account.refreshTask == null);
        ApiServer.Received first = server.requests().get(0);
        assertNotNull("signed", first.params);
        assertFalse("blank keys leave the token blank", account.isLoggedIn());
    }

    @Test
    public void logIn() throws Exception {
        DrarobexLoginActivity login = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        type(login, R.id.login_activity_username, "someone");
        type(login, R.id.login_activity_password, "secret1");
        // Tapping the eye icon switches the field to shown text before the form is sent.
        login.showPasswordIcon.performClick();
        assertTrue(login.passwordInput.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        login.findViewById(R.id.login_activity_login).performClick();
        // The password is the last form value, so its arrival proves the login request went out.
        await(() -> received("secret1"));
        showsServerAnswer(login);
    }

    @Test
    public void logInWithServerDown() throws Exception {
        // Stopping the server before the click makes the connection fail, so the error path runs.
        server.stop();
        DrarobexLoginActivity login = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        type(login, R.id.login_activity_username, "someone");
        type(login, R.id.login_activity_password, "secret1");
        login.findViewById(R.id.login_activity_login).performClick();
        // A failed connection shows the generic login-failed toast and keeps the screen open.
        await(() -> login.getString(R.string.login_activity_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void register() throws Exception {
        DrarobexLoginActivity login = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        // Switching to register mode is needed before the hint field below is used.
        login.findViewById(R.id.login_activity_register_model_group).performClick();
        type(login, R.id.login_activity_username, "newcomer");
        type(login, R.id.login_activity_password, "secret1");
        type(login, R.id.login_activity_password_tips, "my pet");
        // The hint's help icon opens a HelpDialog with its own title, which must be dismissed
        // before submitting.
        login.tipsHelpView.performClick();
        HelpDialog help = (HelpDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.password_tips_help_title), help.titleView.getText().toString());
        help.positiveButton.performClick();
        login.findViewById(R.id.login_activity_login).performClick();
        // The hint is the last form value of the register request.
        await(() -> received("my pet"));
        showsServerAnswer(login);
    }

    @Test
    public void changePassword() throws Exception {
        registered();
        DrarobexSettingActivity setting = Robolectric.buildActivity(DrarobexSettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_change_password).performClick();
        // Opened from the settings row, so the change screen gets the intent settings built.
        DrarobexChangePasswordActivity change = next(setting, DrarobexChangePasswordActivity.class);
        type(change, R.id.change_password_activity_password, "secret1");
        type(change, R.id.change_password_activity_new_password, "secret2");
        type(change, R.id.change_password_activity_new_password_ext, "secret2");
        change.changeButton.performClick();
        // The new password is the last form value of the change request.
        await(() -> received("secret2"));
        showsServerAnswer(change);
    }

    @Test
    public void resetForgottenPassword() throws Exception {
        DrarobexLoginActivity login = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        login.findViewById(R.id.login_activity_forget_password).performClick();
        DrarobexForgetPasswordActivity reset = next(login, DrarobexForgetPasswordActivity.class);
        // In reset mode only the username and one answer are asked for, so the first
        // security-answer field is hidden.
        assertEquals(View.GONE, reset.pwdTip1Input.getVisibility());
        type(reset, R.id.forget_password_activity_user_name, "someone");
        type(reset, R.id.forget_password_activity_pwd_tip, "my pet");
        type(reset, R.id.forget_password_activity_new_password, "secret3");
        reset.confirmButton.performClick();
        // The new password is the last form value of the reset request.
        await(() -> received("secret3"));
        showsServerAnswer(reset);
    }

    @Test
    public void setSecurityQuestion() throws Exception {
        registered();
        DrarobexSettingActivity setting = Robolectric.buildActivity(DrarobexSettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_account_safe).performClick();
        // The same screen class is reused from settings for setting the security question.
        DrarobexForgetPasswordActivity security = next(setting, DrarobexForgetPasswordActivity.class);
        // From settings the user is already known, so the username field is hidden.
        assertEquals(View.GONE, security.userNameInput.getVisibility());
        type(security, R.id.forget_password_activity_new_password, "secret1");
        type(security, R.id.forget_password_activity_pwd_tip1, "first pet");
        type(security, R.id.forget_password_activity_pwd_tip2, "rex");
        security.confirmButton.performClick();
        // The second answer is the last form value sent.
        await(() -> received("rex"));
        showsServerAnswer(security);
    }

    @Test
    public void logOutStartsGuestSession() throws Exception {
        registered();
        DrarobexSettingActivity setting = Robolectric.buildActivity(DrarobexSettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_logout).performClick();
        // Logging out asks for confirmation first.
        HelpDialog dialog = (HelpDialog) ShadowDialog.getLatestDialog();
        // Confirming clears phone and token at once and hides the logout row, before any network
        // call.
        dialog.positiveButton.performClick();
        assertFalse(dialog.isShowing());
        assertFalse(account.hasPhone());
        assertNull(account.getToken());
        assertEquals(View.GONE, setting.findViewById(R.id.setting_logout).getVisibility());
        // After logout a guest sign-in starts; waiting for its task to clear ensures the request
        // was sent and handled.
        await(() -> !server.requests().isEmpty() && account.refreshTask == null);
        assertNotNull(server.requests().get(0).params);
    }
}
