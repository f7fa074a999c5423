/*
 * Drives a screen that works as either a login or a registration form, chosen by an int intent
 * extra and switched by two tabs. One TextWatcher re-checks the account, password and hint fields
 * on every edit, colours their tips and enables the shared button. A tap on that button, or the
 * keyboard's done key on the password or hint field, goes to login() or register() by the current
 * mode. Both show a cancellable loading dialog, call AccountManager, and on success toast and
 * close the screen. updateModeViews must run after the watcher is attached, because it clears the
 * fields and so fires the watcher.
 */
package com.drarobex.main.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import unnamed.HelpDialog;
import unnamed.LoadingDialogs;
import unnamed.Strings;
import unnamed.StringUtils;

public class DrarobexLoginActivity extends BaseActivity {

    public EditText usernameInput;  //账号
    public EditText passwordInput;  //密码
    public EditText passwordHintInput;
    public ViewGroup passwordHintGroup;
    public View forgetPasswordView;
    public TextView accountDescription;
    public ImageView accountIcon;
    public TextView passwordDescription;  //密码格式提示词
    public ImageView passwordIcon;
    public TextView loginModeTab;
    public TextView registerModeTab;
    public ImageView showPasswordIcon;
    public View tipsHelpView;  //点击显示密码格式提醒
    public Button loginButton;  //登录按键

    /**
     * Key of the int extra read in onCreate for the starting mode; MODE_LOGIN and MODE_REGISTER
     * are private, so a caller passes 1 or 2 under this key.
     */
    public static final String MODE_EXTRA_KEY = Strings.decode("", "");

    private static final int MODE_LOGIN = 1;
    private static final int MODE_REGISTER = 2;
    /**
     * Set from the intent, then changed only by the two tab handlers; submit, the editor listener
     * and updateModeViews all branch on it.
     */
    public int mode = MODE_LOGIN;  //判断页面
    /**
     * Tracks which transformation the password field has; togglePasswordVisibility flips it after
     * swapping the icon and transformation.
     */
    public boolean passwordVisible = false;  //密码是否可见

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        setupBackButton();

        // A missing extra falls back to login mode; any int other than 1 or 2 is kept as is, so no
        // tab is styled and neither submit nor the done key does anything.
        mode = getIntent().getIntExtra(MODE_EXTRA_KEY, MODE_LOGIN);
        usernameInput = findViewById(R.id.login_activity_username);
        tipsHelpView = findViewById(R.id.login_activity_tips_help_view);
        passwordInput = findViewById(R.id.login_activity_password);
        passwordHintInput = findViewById(R.id.login_activity_password_tips);
        passwordHintGroup = findViewById(R.id.login_activity_password_tips_group);
        passwordDescription = findViewById(R.id.login_activity_password_description);
        accountDescription = findViewById(R.id.login_activity_account_description);
        passwordIcon = findViewById(R.id.login_activity_password_icon);
        accountIcon = findViewById(R.id.login_activity_account_icon);
        forgetPasswordView = findViewById(R.id.login_activity_forget_password);
        loginModeTab = findViewById(R.id.login_activity_login_model);
        registerModeTab = findViewById(R.id.login_activity_register_model);

        showPasswordIcon = findViewById(R.id.login_activity_show_password);
        showPasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordVisibility(v);
            }
        });
        tipsHelpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordHelp(v);
            }
        });
        loginButton = findViewById(R.id.login_activity_login);
        //设置监听器去监视在相应EditText中输入的内容，并尽量在输入框下方将错误提示出来。还要判断是否可用登录键
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // All three checks read the live text of every field, not just the Editable passed
                // in, so an edit in one field re-evaluates the whole form.
                boolean accountValid = StringUtils.isValidAccount(usernameInput.getText().toString());
                boolean passwordValid = StringUtils.isValidPassword(passwordInput.getText().toString());
                // The hint passes when empty or shorter than 20 characters: 19 passes, 20 fails
                // and keeps the button disabled.
                boolean passwordHintValid = StringUtils.isEmpty(
                        passwordHintInput.getText().toString()) ||
                        passwordHintInput.getText().toString().length() < 20;
                // Green tip and tick when valid, the warning colour and error icon otherwise; each
                // field's tip is updated on every edit anywhere in the form.
                if (accountValid) {
                    accountDescription.setTextColor(AppHelper.getColor(R.color.tips_right));
                    accountIcon.setImageResource(R.drawable.param_right_icon);
                } else {
                    accountDescription.setTextColor(AppHelper.getColor(R.color.tips_high));
                    accountIcon.setImageResource(R.drawable.param_error_icon);
                }
                if (passwordValid) {
                    passwordDescription.setTextColor(AppHelper.getColor(R.color.tips_right));
                    passwordIcon.setImageResource(R.drawable.param_right_icon);
                } else {
                    passwordDescription.setTextColor(AppHelper.getColor(R.color.tips_high));
                    passwordIcon.setImageResource(R.drawable.param_error_icon);
                }
                // The hint check counts in both modes, even while the hint group is hidden in
                // login mode.
                boolean allValid = accountValid && passwordValid && passwordHintValid;
                // This enabled state is also what the keyboard done handler checks, so it guards
                // both ways of submitting.
                loginButton.setEnabled(allValid);
                if (!allValid) {
                    loginButton.setTextColor(AppHelper.getColor(R.color.grey1_color));
                } else {
                    loginButton.setTextColor(Color.WHITE);
                }
            }
        };
        // One watcher instance is shared by the three fields, so they cannot disagree about the
        // button state.
        usernameInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);  //检测三个框的内容
        passwordHintInput.addTextChangedListener(textWatcher);
        // Attached only to the password and hint fields; the done key on the username field is not
        // handled here.
        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //监听输入键盘的确定键位
                if (mode == MODE_LOGIN) {
                    //登录流程
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        //用户点击确认，可登录
                        if (loginButton.isEnabled()) {
                            // Runs only if the watcher has enabled the button, so the done key
                            // cannot submit an invalid form.
                            login();
                        }
                    }
                } else if (mode == MODE_REGISTER) {
                    //注册流程
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        //用户点击确认，可注册
                        if (loginButton.isEnabled()) {
                            register();
                        }
                    }
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // for it still runs.
                return false;
            }
        };
        passwordInput.setOnEditorActionListener(editorActionListener);
        passwordHintInput.setOnEditorActionListener(editorActionListener);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(v);
            }
        });
        findViewById(R.id.login_activity_register_model_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToRegister(v);  //切换至注册页面
            }
        });
        findViewById(R.id.login_activity_login_model_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToLogin(v);  //切换至登录页面
            }
        });
        // Placed after the watchers are added so that clearing the fields here also sets the
        // initial button state and tip colours.
        updateModeViews();  //更新登录注册页面
        findViewById(R.id.login_activity_forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DrarobexLoginActivity.this, DrarobexForgetPasswordActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.loop_push_left_in,  R.anim.loop_push_left_out);
            }
        });
    }

    private void switchToLogin(View v) {
        // The guard keeps a tap on the current tab from clearing what the user has typed.
        if (mode != MODE_LOGIN) {
            mode = MODE_LOGIN;
            updateModeViews();
        }
    }


    //处理整个逻辑过程，成功与否都弹窗
    public final void login() {
        // Cancelling the loading dialog asks AccountManager to cancel the pending login task.
        LoadingDialogs.show(this, getText(
                R.string.login_activity_loading), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AccountManager.getInstance().cancelLoginTask();
            }
        });
        // Sends the raw username and password text; the callback dismisses the loading dialog
        // first, then posts the toast through getHandler().
        AccountManager.getInstance().loginWithPassword(usernameInput.getText().toString(),
                passwordInput.getText().toString(), new Callback() {
                    //回调函数。判断登录成功与否
                    @Override
                    public void onFailure(int errorCode, final String errorMessage) {
                        LoadingDialogs.dismiss();
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DrarobexLoginActivity.this,
                                        errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    @Override
                    public void onSuccess() {
                        LoadingDialogs.dismiss();
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                //登录成功，弹窗
                                Toast.makeText(DrarobexLoginActivity.this,
                                        getText(R.string.login_activity_login_success), Toast.LENGTH_SHORT).show();
                                // The screen closes only on success; after a failure the form
                                // stays as typed so the user can retry.
                                finish();  //关闭登录页面
                            }
                        });
                    }
                });
    }

    //判断模式，执行相应的操作
    private void submit(View v) {
        // The same button serves both modes, so its label and action depend only on the mode field
        // at tap time.
        if (mode == MODE_LOGIN) {
            login();  //执行登录操作
        } else if (mode == MODE_REGISTER) {
            register();  //执行注册操作
        }
    }

    public final void register() {
        // A separate length check from the watcher's: a hint of more than 20 characters shows the
        // help toast and sends nothing.
        if (passwordHintInput.getText().toString().length() > 20) {
            Toast.makeText(this, getString(R.string.password_tips_help_toast),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Cancelling this loading dialog asks AccountManager to cancel the register task.
            LoadingDialogs.show(this, getText(
                    R.string.register_activity_loading), new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AccountManager.getInstance().cancelRegisterTask();
                }
            });
            // Registration is sent as bindPhone with username, password and hint, in that order.
            AccountManager.getInstance().bindPhone(usernameInput.getText().toString(),
                    passwordInput.getText().toString(), passwordHintInput.getText().toString(),
                    new Callback() {
                //判断注册成功与否
                @Override
                public void onFailure(int code, final String message) {
                    LoadingDialogs.dismiss();
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DrarobexLoginActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                @Override
                public void onSuccess() {
                    LoadingDialogs.dismiss();
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            //注册成功，弹窗
                            Toast.makeText(DrarobexLoginActivity.this,
                                    getText(R.string.register_activity_login_success), Toast.LENGTH_SHORT).show();
                            // As with login, only success closes the screen.
                            finish();  //关闭页面
                        }
                    });
                }
            });
        }
    }

    private void showPasswordHelp(View view) {
        // A single-button dialog whose confirm button closes it; it reads nothing from the form.
        final HelpDialog dialog = HelpDialog.create(this);
        dialog.setTitle(R.string.password_tips_help_title);
        dialog.setMessage(getString(R.string.password_tips_help));
        dialog.setPositiveButtonText(getString(R.string.app_make_sure));
        dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(dialog, v);
            }
        });
        dialog.show();
    }

    private static void dismissDialog(HelpDialog dialog, View v) {
        // Closes the help dialog passed in from showPasswordHelp.
        dialog.dismiss();
    }

    private void togglePasswordVisibility(View view) {
        // When hidden, shows plain text and swaps in the hide icon; when visible, masks it again
        // with the show icon.
        if (!passwordVisible) {
            showPasswordIcon.setImageResource(R.drawable.login_activity_hide_password_icon);
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            // Moves the cursor to the end, since swapping the transformation method can reset the
            // selection.
            passwordInput.setSelection(passwordInput.getText().length());
        } else {
            showPasswordIcon.setImageResource(R.drawable.login_activity_show_password_icon);
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordInput.setSelection(passwordInput.getText().length());  //光标移到末尾
        }
        // Flipped last, so the branch above reads the state before the tap.
        passwordVisible = !passwordVisible;
    }

    private void switchToRegister(View v) {
        if (mode != MODE_REGISTER) {
            mode = MODE_REGISTER;
            updateModeViews();
        }
    }

    public final void updateModeViews() {
        // Only username and password are cleared; any hint text is kept across mode switches and
        // still counts in the watcher.
        usernameInput.setText(null);
        passwordInput.setText(null);
        // The chosen tab gets black text and the rounded background, and the other loses its
        // background; register mode shows the hint group and hides the forgot-password link.
        switch (mode) {
            case MODE_LOGIN:  //登录模式，相应的显示背景色刷新
                passwordHintGroup.setVisibility(ViewGroup.GONE);
                forgetPasswordView.setVisibility(ViewGroup.VISIBLE);
                loginModeTab.setTextColor(AppHelper.getColor(R.color.black_color));
                loginModeTab.setBackgroundResource(R.drawable.drarobex_rounded_rectangle_text_background);
                registerModeTab.setTextColor(AppHelper.getColor(R.color.grey_color));
                registerModeTab.setBackground(null);
                break;
            case MODE_REGISTER:  //注册模式，相应的显示背景色刷新
                passwordHintGroup.setVisibility(ViewGroup.VISIBLE);
                forgetPasswordView.setVisibility(ViewGroup.GONE);
                registerModeTab.setTextColor(AppHelper.getColor(R.color.black_color));
                registerModeTab.setBackgroundResource(R.drawable.drarobex_rounded_rectangle_text_background);
                loginModeTab.setTextColor(AppHelper.getColor(R.color.grey_color));
                loginModeTab.setBackground(null);
                break;
        }
    }

    public final void setupBackButton() {
        // Assumes the layout has a title_bar_back view; the back button just closes the screen.
        View backButton = findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes this screen as well when a result with request code 100 and result code 1 comes
        // back.
        if (requestCode == 100 && resultCode == 1) {
            finish();
        }
    }
}
