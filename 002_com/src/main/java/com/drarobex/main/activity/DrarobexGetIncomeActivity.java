/*
 * Handles a balance withdrawal for one of two income types, chosen by an int extra that defaults
 * to 1. onCreate reads the balance in cents and, for type 1, an available amount that must be
 * positive, then prefills saved account and name values from SettingsStore. It installs one
 * TextWatcher that enables submit only when account, name and amount are valid and the amount does
 * not exceed the balance, and that refreshes a converted-amount label. Submitting opens a confirm
 * dialog; confirming posts a signed parameter map with HttpRequest, keeping the request in
 * pendingRequest so cancelling the loading dialog can stop it. onWithdrawResponse parses the JSON
 * reply, stores the used account details on success and finishes with RESULT_OK.
 */
package com.drarobex.main.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;

import org.json.JSONObject;

import unnamed.ApiUrls;
import unnamed.AppHelper;
import unnamed.AppUtils;
import unnamed.BaseHttpRequest;
import unnamed.DialogFactory;
import unnamed.HttpRequest;
import unnamed.HelpDialog;
import unnamed.LoadingDialogs;
import unnamed.SettingsStore;
import unnamed.StringUtils;
import unnamed.Strings;

public class DrarobexGetIncomeActivity extends BaseActivity {
    /**
     * Intent extra key for the income type; the other two keys carry the available amount (a
     * double) and the balance in cents (an int).
     */
    public static final String EXTRA_INCOME_TYPE = Strings.decode("", "");

    public static final String EXTRA_AVAILABLE_AMOUNT = Strings.decode("", "");
    public static final String EXTRA_BALANCE_CENTS = Strings.decode("", "");
    /**
     * Value 1 selects the first branch in onCreate, the help dialogs and the response handler, and
     * every other value takes their second branch; submitWithdraw, however, sends the name only
     * when the value is exactly 2.
     */
    public int incomeType;
    /**
     * Last value computed by the watcher for type 1; it stays null until the amount field holds a
     * digit and is sent unchanged at submit time.
     */
    public String convertedAmount;
    /**
     * For type 1, the divisor in the converted-amount calculation; onCreate finishes the activity
     * when it is zero or negative, so the watcher never divides by zero.
     */
    public double availableAmount;
    /**
     * Balance in cents while the amount field is in whole units, so comparisons multiply the entry
     * by 100 and display divides the balance by 100.0.
     */
    public int balanceCents;
    public TextView totalMoneyText;

    public TextView currentHintText;
    public TextView currentMoneyText;
    public EditText accountInput, nameInput, numberInput;
    public Button submitButton;

    /**
     * Non-null only while a withdraw request is in flight; it is cleared when a response arrives,
     * when the request fails and when the user cancels.
     */
    public HttpRequest pendingRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_income);

        // A missing extra means type 1.
        incomeType = getIntent().getIntExtra(EXTRA_INCOME_TYPE, 1);

        currentHintText = findViewById(R.id.get_income_current_hit);
        balanceCents = getIntent().getIntExtra(EXTRA_BALANCE_CENTS, 0);
        totalMoneyText = findViewById(R.id.get_income_total_money);
        // Example: a balance of 12345 cents is formatted into the left_money string as 123.45.
        totalMoneyText.setText(String.format(getString(R.string.left_money), balanceCents / 100.0));

        currentMoneyText = findViewById(R.id.get_income_current_money);
        accountInput = findViewById(R.id.get_income_account);
        nameInput = findViewById(R.id.get_income_name_edit);
        numberInput = findViewById(R.id.get_income_number);
        submitButton = findViewById(R.id.get_income_button);

        if (incomeType == 1) {
            availableAmount = getIntent().getDoubleExtra(EXTRA_AVAILABLE_AMOUNT, 0);
            // A missing extra defaults to 0 and also lands here; the return skips the rest of
            // setup, so no listeners are attached.
            if (availableAmount <= 0) {
                Toast.makeText(this, getString(R.string.web_fragment_network_error), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            currentHintText.setText(String.format(getString(R.string.usdt_income_num), availableAmount));

            // Prefills the account field when a non-empty value is stored.
            String saved = SettingsStore.getInstance().getString(Strings.decode("", ""), "");
            if (!StringUtils.isEmpty(saved)) {
                accountInput.setText(saved);
            }

        } else {
            ((TextView) findViewById(R.id.get_income_account_text)).setText(R.string.alipay_account);
            ((TextView) findViewById(R.id.get_income_type)).setText(R.string.alipay_account_name);
            ((TextView) findViewById(R.id.get_income_handling_fee)).setText(Strings.decode("", ""));

            String saved = SettingsStore.getInstance().getString(Strings.decode("", ""), "");
            if (!StringUtils.isEmpty(saved)) {
                accountInput.setText(saved);
            }
            currentHintText.setText(R.string.obtain_number);
            currentMoneyText.setText(Strings.decode("", ""));

            saved = SettingsStore.getInstance().getString(Strings.decode("", ""), "");
            if (!StringUtils.isEmpty(saved)) {
                nameInput.setText(saved);
            } else {
                // When no name is stored the field is cleared explicitly; the name field is then
                // made focusable so the user can type one.
                nameInput.setText(null);
            }
            nameInput.setFocusable(true);
            nameInput.setFocusableInTouchMode(true);

        }

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Dots are stripped only for the emptiness test, so an entry of just "." counts as
                // empty. Example: with a balance of 500 cents, entering 5 gives 500, which is not
                // greater, so submit is enabled; 5.01 gives 501 and disables it.
                if (StringUtils.isValidAccount(accountInput.getText().toString()) &&
                        AppUtils.isValidName(nameInput.getText().toString()) &&
                        !StringUtils.isEmpty(numberInput.getText().toString().replace(".", ""))) {

                    if (Double.parseDouble(numberInput.getText().toString()) * 100 > balanceCents) {
                        submitButton.setEnabled(false);
                        submitButton.setTextColor(AppHelper.getColor(R.color.prom_hit));
                    } else {
                        // 允许提现
                        submitButton.setEnabled(true);
                        submitButton.setTextColor(AppHelper.getColor(R.color.white_color));
                    }
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setTextColor(AppHelper.getColor(R.color.prom_hit));
                }
                // 更新币种
                if (!StringUtils.isEmpty(numberInput.getText().toString().replace(".", ""))) {
                    double num = Double.parseDouble(numberInput.getText().toString());
                    if (incomeType == 1) {
                        convertedAmount = String.format(Strings.decode("", ""), num / availableAmount);
                        currentMoneyText.setText(convertedAmount + Strings.decode("", ""));
                    } else {
                        currentMoneyText.setText(num + Strings.decode("", ""));
                    }
                }
            }
        };

        // All three fields drive the same watcher, so editing any one of them re-checks all three.
        accountInput.addTextChangedListener(textWatcher);
        nameInput.addTextChangedListener(textWatcher);
        numberInput.addTextChangedListener(textWatcher);

        findViewById(R.id.get_income_account_help).setOnClickListener(this::onHelpOrSubmitClick);
        findViewById(R.id.get_income_type_help).setOnClickListener(this::onHelpOrSubmitClick);
        submitButton.setOnClickListener(this::onHelpOrSubmitClick);
        // The "all" button writes the full balance into the amount field, and that change runs the
        // watcher like typing would.
        findViewById(R.id.get_income_all).setOnClickListener(this::fillMaxAmount);
    }

    /**
     * Handles both help icons and the submit button by switching on the view id; each help icon
     * picks its title and content by which icon was tapped and by incomeType.
     */
    private void onHelpOrSubmitClick(View v) {
        int vId = v.getId();
        if (vId == R.id.get_income_account_help || vId == R.id.get_income_type_help) {
            final HelpDialog helpDialog = HelpDialog.create(this);

            if (vId == R.id.get_income_account_help) {
                if (incomeType == 1) {
                    helpDialog.setTitle(R.string.usdt_account_help_title);
                    helpDialog.setContent(R.string.usdt_account_help_content);
                } else {
                    helpDialog.setTitle(R.string.alipay_account_help_title);
                    helpDialog.setContent(R.string.alipay_account_help_content);
                }
            } else if (vId == R.id.get_income_type_help) {
                if (incomeType == 1) {
                    helpDialog.setTitle(R.string.usdt_type_help_title);
                    helpDialog.setContent(R.string.usdt_type_help_content);
                } else {
                    helpDialog.setTitle(R.string.alipay_name_help_title);
                    helpDialog.setContent(R.string.alipay_name_help_content);
                }
            }

            helpDialog.setPositiveText(getString(R.string.app_make_sure));
            helpDialog.setOnPositiveButtonClickListener(button -> dismissDialog(helpDialog, button));
            helpDialog.show();
        } else if (vId == R.id.get_income_button) {
            // Submit does not send immediately; the confirm dialog's positive button calls
            // confirmWithdraw.
            HelpDialog confirmDialog = DialogFactory.create(this);
            confirmDialog.setTitle(R.string.withdraw_income);
            confirmDialog.setContent(R.string.withdraw_income_confirm);
            confirmDialog.setCancelText(R.string.app_cancel);
            confirmDialog.setConfirmText(R.string.app_make_sure);
            confirmDialog.setOnPositiveButtonClickListener(button -> confirmWithdraw(confirmDialog, button));
            confirmDialog.show();
        }
    }

    public static void dismissDialog(HelpDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Reads the field values as they are when the user confirms, together with the last
     * convertedAmount computed by the watcher.
     */
    public final void confirmWithdraw(HelpDialog dialog, View v) {
        dialog.dismiss();
        // 提交提现
        submitWithdraw(incomeType,
                accountInput.getText().toString(),
                nameInput.getText().toString(),
                numberInput.getText().toString(),
                convertedAmount,
                availableAmount);
    }

    private void fillMaxAmount(View view) {
        numberInput.setText(String.valueOf(balanceCents / 100.0));
    }

    /**
     * 提交提现请求
     */
    public final void submitWithdraw(final int incomeType, String account, String name, String number, String convertedAmount, double availableAmount) {
        // Cancelling the loading dialog calls cancelPendingRequest.
        LoadingDialogs.show(this, getString(R.string.string_loading), DrarobexGetIncomeActivity.this::cancelPendingRequest);

        final ArrayMap<String, String> params = new ArrayMap<>();
        params.put(Strings.decode("", ""), String.valueOf(incomeType));
        params.put(Strings.decode("", ""), account);
        // EXTRA_BALANCE_CENTS is reused here as the parameter key for the typed amount.
        params.put(EXTRA_BALANCE_CENTS, number);
        // Only type 2 sends the name; any other type sends the converted amount, the available
        // amount and one fixed value instead.
        if (incomeType == 2) {
            params.put(Strings.decode("", ""), name);
        } else {
            params.put(Strings.decode("", ""), convertedAmount);
            params.put(Strings.decode("", ""), String.valueOf(availableAmount));
            params.put(Strings.decode("", ""), Strings.decode("", ""));
        }

        // The request is stored before posting so cancelPendingRequest can reach it; the listener
        // captures type, account and name so they can be saved if the withdrawal succeeds.
        pendingRequest = new HttpRequest();
        pendingRequest.setListener((request, state, result) -> onWithdrawResponse(incomeType, account, name, request, state, result));
        // Parameters pass through ApiUrls.signParams before being posted to the withdraw URL.
        pendingRequest.post(ApiUrls.getWithdrawUrl(), ApiUrls.signParams(params));
    }

    // State 0 means the request failed, state 5 means a response arrived
    public final void onWithdrawResponse(int incomeType, String account, String name, BaseHttpRequest request, int state, Object result) {
        // Any state other than 0 or 5 is ignored here and leaves pendingRequest set.
        if (state != 0) {
            if (state == 5) {
                pendingRequest = null;
                // The loading dialog is hidden before parsing, so it closes whether the reply
                // parses or not.
                AppHelper.runOnUiThread(DrarobexGetIncomeActivity::hideLoading);
                try {
                    JSONObject jsonObject = new JSONObject((String) result);
                    // A missing status defaults to -1, which counts as failure; only 1 is treated
                    // as success.
                    int status = jsonObject.optInt(Strings.decode("", ""), -1);
                    final String content = jsonObject.optString(Strings.decode("", ""));
                    if (status == 1) {
                        // The success toast is scheduled on the UI thread, while the saved values
                        // are written on the calling thread and only when they differ from what is
                        // already stored.
                        AppHelper.runOnUiThread(() -> onWithdrawSuccess(content));
                        if (incomeType == 1) {
                            if (!account.equals(SettingsStore.getInstance().getString(Strings.decode("", ""), ""))) {
                                SettingsStore.getInstance().putString(Strings.decode("", ""), account);
                            }
                        } else {
                            if (!account.equals(SettingsStore.getInstance().getString(Strings.decode("", ""), ""))) {
                                SettingsStore.getInstance().putString(Strings.decode("", ""), account);
                            }
                            if (!name.equals(SettingsStore.getInstance().getString(Strings.decode("", ""), ""))) {
                                SettingsStore.getInstance().putString(Strings.decode("", ""), name);
                            }
                        }
                    } else {
                        AppHelper.runOnUiThread(() -> showErrorMessage(content));
                    }
                } catch (Throwable th) {
                    // Any parsing error, including a result that is not a String, ends in the
                    // generic network-error toast.
                    AppHelper.runOnUiThread(DrarobexGetIncomeActivity.this::showNetworkErrorToast);
                    th.printStackTrace();
                }
            }
        } else {
            // A failed request clears the pending request, and onWithdrawFailed hides the loading
            // dialog and shows the network-error toast.
            pendingRequest = null;
            AppHelper.runOnUiThread(DrarobexGetIncomeActivity.this::onWithdrawFailed);
        }
    }

    /**
     * Does nothing when no request is pending; otherwise it cancels the request and forgets it.
     */
    public final void cancelPendingRequest(DialogInterface dialogInterface) {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;

        }
    }

    /**
     * Static so it can be used as a method reference from the response handler.
     */
    public static void hideLoading() {
        LoadingDialogs.dismiss();

    }

    public final void showNetworkErrorToast() {
        Toast.makeText(this, getString(R.string.web_fragment_network_error), Toast.LENGTH_SHORT).show();

    }

    public final void onWithdrawFailed() {
        hideLoading();
        showNetworkErrorToast();

    }

    public final void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

    }

    public final void onWithdrawSuccess(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        // RESULT_OK lets the launching screen know the withdrawal was accepted before this
        // activity closes.
        setResult(RESULT_OK);

        finish();
    }
}
