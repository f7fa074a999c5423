/*
 * Changes the account password using three password fields, a visibility toggle and a change
 * button. One TextWatcher on all three fields enables the button only while the old and new
 * passwords pass StringUtils.isValidPassword and the confirmation matches the new one. The button,
 * or the done key on the confirmation field while the button is enabled, calls changePassword,
 * which shows a loading dialog and passes both passwords to AccountManager. Failure shows the
 * returned message; success shows a confirmation and closes the screen.
 */
package com.drarobex.main.activity;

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
import unnamed.StringUtils;

public class DrarobexChangePasswordActivity extends BaseActivity {

    public EditText oldPasswordEdit;
    public EditText newPasswordEdit;
    public EditText confirmPasswordEdit;
    public ImageView showPasswordView;
    /**
     * When false, the next toggle reveals the text; togglePasswordVisibility flips it after
     * applying the change.
     */
    public boolean passwordVisible = false;

    public Button changeButton;


    /**
     * Applies one transformation to all three fields, so they always show or hide together. The
     * flag is flipped last, so the branch taken reads the state before this click: false reveals
     * the text and shows the hide icon, true masks it and shows the show icon.
     */
    private void togglePasswordVisibility(View view) {
        if (!passwordVisible) {
            oldPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            newPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            confirmPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            // Puts each cursor back at the end of its text after the transformation changes.
            oldPasswordEdit.setSelection(oldPasswordEdit.getText().length());
            newPasswordEdit.setSelection(newPasswordEdit.getText().length());
            confirmPasswordEdit.setSelection(confirmPasswordEdit.getText().length());
            showPasswordView.setImageResource(R.drawable.login_activity_hide_password_icon);
        } else {
            oldPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            oldPasswordEdit.setSelection(oldPasswordEdit.getText().length());
            newPasswordEdit.setSelection(newPasswordEdit.getText().length());
            confirmPasswordEdit.setSelection(confirmPasswordEdit.getText().length());
            showPasswordView.setImageResource(R.drawable.login_activity_show_password_icon);
        }
        passwordVisible = !passwordVisible;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        oldPasswordEdit = findViewById(R.id.change_password_activity_password);
        newPasswordEdit = findViewById(R.id.change_password_activity_new_password);
        confirmPasswordEdit = findViewById(R.id.change_password_activity_new_password_ext);

        showPasswordView = findViewById(R.id.change_password_show_view);
        showPasswordView.setOnClickListener(v -> togglePasswordVisibility(v));

        changeButton = findViewById(R.id.change_password_activity_change);

        // One instance serves all three fields, so whichever field changed, it recomputes from
        // every field's current text.
        TextWatcher textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void afterTextChanged(Editable s) {
                // enabled only when both passwords are valid and the new one is confirmed
                boolean newEnable = StringUtils.isValidPassword(oldPasswordEdit.getText().toString())
                        && StringUtils.isValidPassword(newPasswordEdit.getText().toString())
                        && newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString());

                // Example: if both passwords pass isValidPassword and new and confirm are both
                // "xyz789", the button is enabled; changing confirm to "xyz78" fails the equals
                // test and disables it.
                changeButton.setEnabled(newEnable);

                if (!newEnable) {
                    changeButton.setTextColor(AppHelper.getColor(R.color.grey1_color));
                } else {
                    changeButton.setTextColor(AppHelper.getColor(R.color.white_color));
                }
            }
        };
        oldPasswordEdit.addTextChangedListener(textWatcher);
        newPasswordEdit.addTextChangedListener(textWatcher);
        confirmPasswordEdit.addTextChangedListener(textWatcher);

        confirmPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The isEnabled test makes the done key follow the same rules as the button.
                // Returning false leaves the event to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_DONE && changeButton.isEnabled()) {
                    changePassword();
                }
                return false;
            }
        });

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    /**
     * Does no validation of its own. It relies on its callers: the done path checks isEnabled, and
     * a disabled button receives no clicks.
     */
    public final void changePassword() {
        LoadingDialogs.show(this, getText(R.string.change_password_activity_loading), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling the loading dialog asks AccountManager to cancel the pending password
                // task.
                AccountManager.getInstance().cancelPasswordTask();
            }
        });
        AccountManager.getInstance().changePassword(oldPasswordEdit.getText().toString(), newPasswordEdit.getText().toString(), new Callback() {
            @Override
            public void onFailure(int code, String message) {
                // The loading dialog is dismissed directly in the callback, while the toast is
                // posted through the activity's handler.
                LoadingDialogs.dismiss();
                DrarobexChangePasswordActivity.this.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DrarobexChangePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess() {
                LoadingDialogs.dismiss();
                DrarobexChangePasswordActivity.this.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DrarobexChangePasswordActivity.this, getText(R.string.change_password_activity_success), Toast.LENGTH_SHORT).show();
                        // finish runs only on success, inside the posted runnable after the toast.
                        finish();
                    }
                });
            }
        });
    }
}
