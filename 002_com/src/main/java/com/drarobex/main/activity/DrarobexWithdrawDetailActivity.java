/*
 * Shows one withdrawal record, passed in through the intent as a serialized WithdrawRecord.
 * onCreate lays out amounts one way for wallet withdrawals (type 1) and another way for all other
 * types. It maps status codes 2 to 4 to a label and icon, and fills in the address, order id and
 * formatted time. The copy buttons put the address or order id on the clipboard, and both
 * customer-service entries open the same support screen through AppHelper.
 */
package com.drarobex.main.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import java.text.SimpleDateFormat;

import unnamed.AppHelper;
import unnamed.Strings;
import unnamed.WithdrawRecord;

/**
 * 用户提现详情
 */
public class DrarobexWithdrawDetailActivity extends BaseActivity {
    public WithdrawRecord withdraw;
    /**
     * The pattern is decoded once per instance and is used only to format the record's time in
     * onCreate.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat(Strings.decode("", ""));

    /**
     * 点击联系客服
     *
     * @param view view
     */
    private void onContactServiceClick(View view) {
        AppHelper.openCustomerService(this);
    }

    /**
     * 点击有疑问咨询客服
     *
     * @param view view
     */
    private void onQuestionsClick(View view) {
        AppHelper.openCustomerService(this);
    }

    /**
     * 复制钱包地址
     *
     * @param view view
     */
    private void onCopyAddressClick(View view) {
        ClipboardManager clipboard = this.getSystemService(ClipboardManager.class);
        // Builds a plain-text clip that replaces the current primary clip, then a toast confirms
        // the copy.
        clipboard.setPrimaryClip(ClipData.newPlainText(Strings.decode("", ""), String.valueOf(withdraw.address)));
        Toast.makeText(this, this.getString(R.string.account_copy), Toast.LENGTH_SHORT).show();
    }

    /**
     * 复制订单号
     *
     * @param view view
     */
    private void onCopyOrderIdClick(View view) {
        ClipboardManager clipboard = this.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText(Strings.decode("", ""), String.valueOf(withdraw.orderId)));
        Toast.makeText(this, this.getString(R.string.order_copy), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_withdraw_detail);
        // The record must be present under this decoded key, because every later step reads its
        // fields.
        this.withdraw = (WithdrawRecord) this.getIntent().getSerializableExtra(Strings.decode("", ""));

        ((LoopTitleBar) this.findViewById(R.id.withdraw_detail_title)).setRightButton(0, R.string.contact_customer_service, this::onContactServiceClick);
        this.findViewById(R.id.have_questions).setOnClickListener(this::onQuestionsClick);

        // Wallet withdrawal: amount is held in hundredths, so an amount of 12345 is formatted as
        // 123.45 alongside the fee. The received amount is shown as stored, followed by a decoded
        // suffix.
        if (withdraw.type == 1) {
            // 提现到钱包
            TextView moneyText = this.findViewById(R.id.withdraw_detail_money);
            moneyText.setText(String.format(this.getString(R.string.withdraw_detail_money), withdraw.amount / 100d, withdraw.fee));
            TextView text = this.findViewById(R.id.withdraw_detail_get);
            text.setText(withdraw.receivedAmount + Strings.decode("", ""));
        } else {
            // 提现到支付宝
            TextView text = this.findViewById(R.id.withdraw_detail_get);
            // Other types show only amount / 100 as the received figure, relabel the address as an
            // Alipay account, and hide the network and fee rows, which only wallet records fill
            // in.
            text.setText((withdraw.amount / 100.0) + Strings.decode("", ""));
            TextView addressText = this.findViewById(R.id.withdraw_detail_address_text);
            addressText.setText(R.string.alipay_account);
            this.findViewById(R.id.withdraw_detail_network).setVisibility(View.GONE);
            this.findViewById(R.id.withdraw_detail_fee).setVisibility(View.GONE);
        }

        // Status 2 changes only the text; 3 and 4 also swap in the failed icon. Any other status
        // keeps the layout's default icon and text.
        switch (this.withdraw.status) {
            case 2:
                // 已处理
                ((TextView) this.findViewById(R.id.withdraw_detail_status_text)).setText(R.string.processed);
                break;
            case 3:
                // 验证失败
                ((ImageView) this.findViewById(R.id.withdraw_detail_status_img)).setImageResource(R.drawable.withdraw_status_failed_icon);
                ((TextView) this.findViewById(R.id.withdraw_detail_status_text)).setText(R.string.verification_failed);
                break;
            case 4:
                // 账号错误
                ((ImageView) this.findViewById(R.id.withdraw_detail_status_img)).setImageResource(R.drawable.withdraw_status_failed_icon);
                ((TextView) this.findViewById(R.id.withdraw_detail_status_text)).setText(R.string.account_error);
                break;
        }
        ((TextView) this.findViewById(R.id.withdraw_detail_address)).setText(this.withdraw.address);
        ((TextView) this.findViewById(R.id.withdraw_detail_order_id)).setText(this.withdraw.orderId);
        ((TextView) this.findViewById(R.id.withdraw_detail_time)).setText(this.dateFormat.format(this.withdraw.time));
        this.findViewById(R.id.withdraw_detail_address_copy).setOnClickListener(this::onCopyAddressClick);
        this.findViewById(R.id.withdraw_detail_order_id_copy).setOnClickListener(this::onCopyOrderIdClick);
    }
}
