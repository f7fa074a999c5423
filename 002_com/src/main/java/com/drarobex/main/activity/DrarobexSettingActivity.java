/*
 * Settings screen that routes taps on its rows through one shared listener to other screens, and
 * refreshes the route-choice hint each time it resumes. onCreate builds the listener before wiring
 * the rows, hides the logout row when the account has no phone, and caches the hint view for
 * onResume. The account-security, password-change and logout actions check AccountManager.hasPhone
 * again when tapped. Logout goes through a confirmation dialog whose positive button signs out and
 * hides the row.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.AccountManager;
import unnamed.DialogFactory;
import unnamed.HelpDialog;
import unnamed.NodeManager;

/**
 * 设置界面
 */
public class DrarobexSettingActivity extends BaseActivity {
    /**
     * Single listener shared by every row, set by bindClickListener. Each row reads this field at
     * the moment it is wired, so bindClickListener must run before those setOnClickListener calls
     * or the rows would receive null.
     */
    public View.OnClickListener clickListener;
    public TextView lineHitText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_drarobex_setting);
        // 初始化监听器
        this.bindClickListener();
        // 线路选择
        this.findViewById(R.id.setting_line).setOnClickListener(this.clickListener);
        // 账号安全
        this.findViewById(R.id.setting_account_safe).setOnClickListener(this.clickListener);
        // 修改密码
        this.findViewById(R.id.setting_change_password).setOnClickListener(this.clickListener);
        // 关于我们
        this.findViewById(R.id.setting_about).setOnClickListener(this.clickListener);
        // 退出登录
        if (!AccountManager.getInstance().hasPhone()) {
            this.findViewById(R.id.setting_logout).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.setting_logout).setOnClickListener(this.clickListener);
        }
        // Cached here because onResume, which runs after onCreate, writes the hint into this view.
        this.lineHitText = findViewById(R.id.setting_line_hit);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Proxy mode 1 shows the last-used line, 2 shows the last region, and any other value
        // shows the best-line text. Reading the mode on every resume keeps the hint current after
        // returning from another screen.
        if (NodeManager.getInstance().getProxyMode() == 1) {
            // 选择上一次连接线路
            this.lineHitText.setText(R.string.last_connect_line);
        } else if (NodeManager.getInstance().getProxyMode() == 2) {
            // 上次连接地区
            this.lineHitText.setText(R.string.last_connect_region);
        } else {
            // 最优线路
            this.lineHitText.setText(R.string.best_line);
        }
    }

    /**
     * 初始化监听器
     */
    public void bindClickListener() {
        this.clickListener = this::handleClick;
    }

    /**
     * Dispatches on the clicked view's id; ids not listed reach default and do nothing.
     */
    public final void handleClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.setting_line:
                // 线路选择
                intent = new Intent(this, NodePreferenceSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_account_safe:
                // 账号安全
                if (!AccountManager.getInstance().hasPhone()) {
                    Toast.makeText(this, getString(R.string.register_accoun), Toast.LENGTH_SHORT).show();
                    return;
                }
                intent = new Intent(this, DrarobexForgetPasswordActivity.class);
                // The flag is passed as true so the forget-password screen runs in its security
                // mode.
                intent.putExtra(DrarobexForgetPasswordActivity.EXTRA_SECURITY_MODE, true);
                startActivity(intent);
                break;
            case R.id.setting_change_password:
                // 修改密码
                if (!AccountManager.getInstance().hasPhone()) {
                    Toast.makeText(this, getString(R.string.register_accoun), Toast.LENGTH_SHORT).show();
                    return;
                }
                intent = new Intent(this, DrarobexChangePasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_about:
                // 关于我们
                intent = new Intent(this, DrarobexAboutActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_logout:
                // 退出登录
                if (AccountManager.getInstance().hasPhone()) {
                    this.showLogoutDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Positive-button handler: closes the dialog, signs out, then hides the logout row, matching
     * what onCreate does when hasPhone is false.
     */
    public final void onLogoutConfirmed(HelpDialog dialog, View v) {
        dialog.dismiss();
        AccountManager.getInstance().logout();
        this.findViewById(R.id.setting_logout).setVisibility(View.GONE);
    }

    /**
     * Builds the confirmation dialog; logout only happens through its positive button, via
     * onLogoutConfirmed.
     */
    public final void showLogoutDialog() {
        HelpDialog dialog = DialogFactory.create(this);
        dialog.setTitle(R.string.my_fragment_logout_alert_title);
        dialog.setPositiveButtonText(this.getString(R.string.my_fragment_logout_alert_logout));
        dialog.setMessage(R.string.my_fragment_logout_alert_content);
        dialog.setOnPositiveButtonClickListener(v -> onLogoutConfirmed(dialog, v));
        dialog.show();
    }
}
