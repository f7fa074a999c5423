/*
 * Lets a user set a new password in one of two modes, chosen by a boolean intent extra read in
 * onCreate. In normal mode it sends the user name, one answer field and the new password to
 * AccountManager.resetPassword. In security mode it hides those two fields and sends the new
 * password with two other tip fields to AccountManager.registerAccount. onCreate hides the fields
 * the mode does not use and wires one shared TextWatcher that enables the confirm button only when
 * that mode's inputs pass validation. It also binds the button and the keyboard Done action to the
 * matching submit method, which shows a cancellable loading dialog and toasts then closes on
 * success.
 */
package com.drarobex.main.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.AccountManager;
import unnamed.AppHelper;
import unnamed.Callback;
import unnamed.LoadingDialogs;
import unnamed.Strings;
import unnamed.StringUtils;

public class DrarobexForgetPasswordActivity extends BaseActivity {

    /**
     * Intent extra key that callers put a boolean under to select security mode; when the extra is
     * absent, onCreate falls back to normal mode.
     */
    public static String EXTRA_SECURITY_MODE = Strings.decode("", "");
    /**
     * Records which state togglePasswordVisibility last set; false means the next tap switches the
     * field to plain text.
     */
    public boolean passwordVisible = false;
    public ImageView showPasswordIcon;
    public EditText userNameInput;
    public EditText newPasswordInput;
    public EditText pwdTipInput;
    public EditText pwdTip1Input;
    public EditText pwdTip2Input;
    public Button confirmButton;
    /**
     * Set once in onCreate from the intent and read by the TextWatcher on every edit to decide
     * which fields count toward enabling the button.
     */
    public boolean securityMode = false;

    /**
     * Alternates between plain and masked display of the new password on each tap, swapping the
     * icon to match, so the flag and the icon always change together.
     */
    private void togglePasswordVisibility(View v) {
        if (!passwordVisible) {
            newPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            newPasswordInput.setSelection(newPasswordInput.getText().length());//重新调整光标到文本末尾
            passwordVisible = true;
            showPasswordIcon.setImageResource(R.drawable.login_activity_hide_password_icon);
        } else {
            newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            newPasswordInput.setSelection(newPasswordInput.getText().length());//重新调整光标到文本末尾
            showPasswordIcon.setImageResource(R.drawable.login_activity_show_password_icon);
            passwordVisible = false;

        }
    }

    /**
     * 安全模式下提交修改密码
     */
    private void onSecuritySubmitClick(final View v) {
        submitSecurityPasswordChange();
    }

    /**
     * 提交普通的更改密码
     */
    public final boolean onPasswordEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Only the Done action submits, and only while the watcher has enabled the button, so the
        // keyboard cannot bypass validation; returning false leaves the event unconsumed so
        // default editor handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE && confirmButton.isEnabled()) {
            submitPasswordChange();
        }
        return false;
    }

    public final void onPasswordSubmitClick(View v) {
        submitPasswordChange();
    }

    /**
     * 提交修改密码
     */
    public final void submitPasswordChange() {
        // Captured for the success toast because inside the anonymous Callback, this refers to the
        // callback rather than the activity.
        final Context context = this;
        // Cancelling the loading dialog asks AccountManager to cancel the reset task.
        LoadingDialogs.show(this, getText(R.string.change_password_activity_loading), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AccountManager.getInstance().cancelResetTask();
            }
        });
        // Arguments are the user name, the answer typed in pwdTipInput, then the new password;
        // both outcomes post their UI work through getHandler() so the toast and finish run on
        // that handler's thread.
        AccountManager.getInstance().resetPassword(userNameInput.getText().toString(),
                pwdTipInput.getText().toString(),
                newPasswordInput.getText().toString(), new Callback() {
            @Override
            public void onFailure(int code, String error) {
                // The loading dialog is dismissed directly in the callback, before the toast is
                // posted.
                LoadingDialogs.dismiss();
                getHandler().post(() -> showError(error));
            }

            @Override
            public void onSuccess() {
                LoadingDialogs.dismiss();
                getHandler().post(() -> showSuccess());
            }

            private void showError(String error) {
                Toast.makeText(DrarobexForgetPasswordActivity.this, error, Toast.LENGTH_SHORT).show();
            }

            private void showSuccess() {
                Toast.makeText(DrarobexForgetPasswordActivity.this, context.getText(R.string.change_password_activity_success), Toast.LENGTH_SHORT).show();
                // Only the success path closes the screen; on failure the activity stays open with
                // the inputs intact so the user can retry.
                finish();
            }
        });
    }

    /**
     * Security-mode counterpart of submitPasswordChange with the same dialog and callback flow,
     * but cancel calls cancelRegisterTask and the request goes through registerAccount with the
     * new password and the two tip fields; no user name is sent.
     */
    public final void submitSecurityPasswordChange() {
        final Context context = this;
        LoadingDialogs.show(this, getText(R.string.change_password_activity_loading), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AccountManager.getInstance().cancelRegisterTask();
            }
        });
        AccountManager.getInstance().registerAccount(newPasswordInput.getText().toString(), pwdTip1Input.getText().toString(), pwdTip2Input.getText().toString(), new Callback() {
            @Override
            public void onFailure(int code, String error) {
                LoadingDialogs.dismiss();
                getHandler().post(() -> showError(error));
            }

            @Override
            public void onSuccess() {
                LoadingDialogs.dismiss();
                getHandler().post(() -> showSuccess());
            }

            private void showError(String error) {
                Toast.makeText(DrarobexForgetPasswordActivity.this, error, Toast.LENGTH_SHORT).show();
            }

            private void showSuccess() {
                Toast.makeText(DrarobexForgetPasswordActivity.this, context.getText(R.string.change_password_activity_success), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_forget_password);

        // Read before the views are configured because the visibility and listener choices below
        // depend on it.
        securityMode = getIntent().getBooleanExtra(EXTRA_SECURITY_MODE, false);

        userNameInput = findViewById(R.id.forget_password_activity_user_name);
        pwdTipInput = findViewById(R.id.forget_password_activity_pwd_tip);
        pwdTip1Input = findViewById(R.id.forget_password_activity_pwd_tip1);
        pwdTip2Input = findViewById(R.id.forget_password_activity_pwd_tip2);
        newPasswordInput = findViewById(R.id.forget_password_activity_new_password);
        showPasswordIcon = findViewById(R.id.forget_activity_show_password);
        confirmButton = findViewById(R.id.forget_password_activity_confirm);
        // GONE removes the unused fields from the layout, but the view references remain valid.
        if (securityMode) {
            userNameInput.setVisibility(View.GONE);
            pwdTipInput.setVisibility(View.GONE);
        } else {
            pwdTip1Input.setVisibility(View.GONE);
            pwdTip2Input.setVisibility(View.GONE);
        }

        showPasswordIcon.setOnClickListener(this::togglePasswordVisibility);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Security mode needs a valid password and a non-empty second tip; normal mode
                // needs a valid password, a valid user name and a non-empty answer. Example: in
                // normal mode with a valid password and answer but an empty user name, enabled is
                // false.
                boolean enabled = securityMode
                        ? StringUtils.isValidPassword(newPasswordInput.getText().toString())  // 密码
                        && !StringUtils.isEmpty(pwdTip2Input.getText().toString())                // 答案
                        : StringUtils.isValidPassword(newPasswordInput.getText().toString())  // 密码
                        && StringUtils.isValidUserName(userNameInput.getText().toString())    // 用户名
                        && !StringUtils.isEmpty(pwdTipInput.getText().toString());                // 答案

                // Text color is updated together with the enabled state: grey while disabled,
                // white while enabled.
                confirmButton.setEnabled(enabled);
                if (!enabled) {
                    confirmButton.setTextColor(AppHelper.getColor(R.color.grey1_color));
                } else {
                    confirmButton.setTextColor(AppHelper.getColor(R.color.white_color));
                }
            }
        };

        // The password field drives the watcher in both modes, and each mode adds its own fields
        // below; because the watcher only runs after an edit, the button keeps its layout-defined
        // state until the first keystroke.
        newPasswordInput.addTextChangedListener(textWatcher);

        // Security mode also retitles the screen and changes the password hint.
        if (securityMode) {
            ((TextView) findViewById(R.id.forget_password_activity_name)).setText(R.string.my_fragment_account_security);
            newPasswordInput.setHint(R.string.change_password_password);
            // Edits to either tip field re-run the same enable check.
            pwdTip1Input.addTextChangedListener(textWatcher);
            pwdTip2Input.addTextChangedListener(textWatcher);
            // In security mode Done is handled on the last tip field instead of the password
            // field, with the same enabled-button guard.
            pwdTip2Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE && confirmButton.isEnabled()) {
                        submitSecurityPasswordChange();
                    }
                    return false;
                }
            });
            confirmButton.setOnClickListener(this::onSecuritySubmitClick);
        } else {
            // Normal mode watches the user name and answer fields and submits from the password
            // field's Done key.
            userNameInput.addTextChangedListener(textWatcher);
            pwdTipInput.addTextChangedListener(textWatcher);
            newPasswordInput.setOnEditorActionListener(this::onPasswordEditorAction);
            confirmButton.setOnClickListener(this::onPasswordSubmitClick);
        }
    }
}
