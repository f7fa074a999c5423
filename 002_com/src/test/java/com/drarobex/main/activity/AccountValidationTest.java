/*
 * Fills the account screens with bad or incomplete input and checks that the submit button stays
 * disabled and that the keyboard's Done action sends nothing, taking a null AccountManager task
 * field as proof that no request started. setUp swaps in a fresh AccountManager singleton for each
 * test so those fields begin empty and carry no session. Two further tests check the settings rows
 * a guest sees and that error code 15 handed to LoginCallback drops the session and offers the
 * login screen.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.abilvcha.main.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AccountManager;
import unnamed.HelpDialog;
import unnamed.LoginCallback;

/** The account screens' own input checks: a bad form sends no request. */
@RunWith(RobolectricTestRunner.class)
public class AccountValidationTest {

    private AccountManager account;

    @Before
    public void setUp() {
        // Clearing the singleton gives each test a guest account with no tasks running.
        AccountManager.instance = null;
        account = AccountManager.getInstance();
    }

    /**
     * setText fires the text watchers, so the enabled state is recomputed after each call.
     */
    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void loginNeedsAccountAndSixCharPassword() {
        DrarobexLoginActivity screen = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        // The button's enabled state is what each step below checks.
        Button login = screen.findViewById(R.id.login_activity_login);
        // Empty account and a five-character password: the button stays disabled.
        type(screen, R.id.login_activity_username, "");
        type(screen, R.id.login_activity_password, "abc12");
        assertFalse(login.isEnabled());
        // Done on the keyboard must be refused too, not only the disabled button.
        screen.passwordInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(account.loginTask);

        type(screen, R.id.login_activity_username, "someone");
        // An account alone is not enough while the password has five characters.
        assertFalse(login.isEnabled());
        // Six characters, "abc123", is the first length that enables login here.
        type(screen, R.id.login_activity_password, "abc123");
        assertTrue(login.isEnabled());
    }

    @Test
    public void registerRejectsLongPasswordHint() {
        DrarobexLoginActivity login = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        // Register mode adds the hint field, which is checked on submit rather than by the button
        // state.
        login.findViewById(R.id.login_activity_register_model_group).performClick();
        type(login, R.id.login_activity_username, "someone");
        type(login, R.id.login_activity_password, "abc123");
        // This hint is 39 characters, long enough to be refused.
        type(login, R.id.login_activity_password_tips, "a hint that runs past twenty characters");
        login.findViewById(R.id.login_activity_login).performClick();
        // The refusal is a help toast, and no register call is started.
        assertEquals(login.getString(R.string.password_tips_help_toast), ShadowToast.getTextOfLatestToast());
        assertNull(account.bindTask);
    }

    @Test
    public void changePasswordNeedsMatchingNewPasswords() {
        DrarobexChangePasswordActivity change = Robolectric.buildActivity(DrarobexChangePasswordActivity.class).setup().get();
        type(change, R.id.change_password_activity_password, "old123");
        type(change, R.id.change_password_activity_new_password, "new123");
        // New password and its repeat differ by one character, so the button stays off.
        type(change, R.id.change_password_activity_new_password_ext, "new124");
        assertFalse(change.changeButton.isEnabled());
        // Done on the confirm field is blocked in the same way.
        change.confirmPasswordEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(account.passwordTask);

        // Matching but only five characters long still keeps the button disabled.
        type(change, R.id.change_password_activity_new_password, "new12");
        type(change, R.id.change_password_activity_new_password_ext, "new12");
        assertFalse(change.changeButton.isEnabled());
        // Matching and six characters long enables it.
        type(change, R.id.change_password_activity_new_password, "new124");
        type(change, R.id.change_password_activity_new_password_ext, "new124");
        assertTrue(change.changeButton.isEnabled());
    }

    @Test
    public void resetAndSecurityNeedTheirAnswers() {
        DrarobexForgetPasswordActivity reset = Robolectric.buildActivity(DrarobexForgetPasswordActivity.class).setup().get();
        type(reset, R.id.forget_password_activity_user_name, "someone");
        // Username and new password without the security answer leave the reset button disabled.
        type(reset, R.id.forget_password_activity_new_password, "new123");
        assertFalse(reset.confirmButton.isEnabled());
        reset.newPasswordInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(account.resetTask);

        // The extra switches the screen into its security-question mode.
        Intent intent = new Intent().putExtra(DrarobexForgetPasswordActivity.EXTRA_SECURITY_MODE, true);
        DrarobexForgetPasswordActivity security = Robolectric.buildActivity(DrarobexForgetPasswordActivity.class, intent).setup().get();
        type(security, R.id.forget_password_activity_new_password, "pass123");
        // Only the first answer is filled; the second is still empty.
        type(security, R.id.forget_password_activity_pwd_tip1, "question");
        assertFalse(security.confirmButton.isEnabled());
        // Done on the empty second answer must not start a request.
        security.pwdTip2Input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(account.registerTask);
    }

    @Test
    public void settingsRowsForAGuest() {
        DrarobexSettingActivity setting = Robolectric.buildActivity(DrarobexSettingActivity.class).setup().get();
        // A guest has no session, so the logout row is hidden.
        assertEquals(View.GONE, setting.findViewById(R.id.setting_logout).getVisibility());
        setting.findViewById(R.id.setting_change_password).performClick();
        // Change password asks a guest to register first and starts no screen.
        assertEquals(setting.getString(R.string.register_accoun), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(setting).getNextStartedActivity());
        // The line and about rows need no account and open their screens for a guest too.
        setting.findViewById(R.id.setting_line).performClick();
        assertEquals(NodePreferenceSettingActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        setting.findViewById(R.id.setting_about).performClick();
        assertEquals(DrarobexAboutActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverAskingForReloginLogsOutAndOffersLogin() {
        // A signed-in user is set up before the screen is built so the dialog has a screen to show
        // on.
        account.setToken("session");
        account.setPhone("someone");
        DrarobexSettingActivity setting = Robolectric.buildActivity(DrarobexSettingActivity.class).setup().get();
        // Error code 15 is handled as a request to log in again.
        new LoginCallback(account).onError(15, "");
        HelpDialog dialog = (HelpDialog) ShadowDialog.getLatestDialog();
        assertEquals(setting.getString(R.string.login_again), dialog.titleView.getText().toString());
        // The session is already dropped while the dialog is still up.
        assertFalse(account.hasPhone());
        // Confirming the dialog opens the login screen.
        dialog.positiveButton.performClick();
        assertEquals(DrarobexLoginActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }
}
