package com.drarobex.main.activity;

import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppHelper;
import unnamed.JsonCallback;
import unnamed.Strings;
import unnamed.WithdrawRecord;

public class PageResponseCallback implements JsonCallback {
    public final PageRequestCallback requestCallback;

    public PageResponseCallback(PageRequestCallback requestCallback) {
        this.requestCallback = requestCallback;
    }

    @Override
    public void onError(int errcode, String errmsg) {
        boolean refresh = this.requestCallback.refresh;
        this.requestCallback.activity.loading = false;
        this.requestCallback.activity.loadFailed = true;
        AppHelper.runOnUiThread(() -> showErrorAndRefresh(errmsg, refresh));
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {
        this.requestCallback.activity.nextCursor = jsonObject.optLong(Strings.decode("", ""));
        this.requestCallback.activity.hasMore = jsonObject.optBoolean(Strings.decode("", ""));
        if (this.requestCallback.refresh && this.requestCallback.activity.records != null) {
            this.requestCallback.activity.records.clear();
        }
        JSONArray array = jsonObject.optJSONArray(Strings.decode("", ""));
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                WithdrawRecord r = new WithdrawRecord();
                r.orderId = object.optString(Strings.decode("", ""));
                r.type = object.optInt(Strings.decode("", ""));
                r.address = object.optString(Strings.decode("", ""));
                if (r.type == 1) {
                    // 提现到钱包
                    r.receivedAmount = object.optDouble(Strings.decode("", ""));
                    r.network = object.optInt(Strings.decode("", ""));
                    r.fee = object.optDouble(Strings.decode("", ""));
                    r.txHash = object.optString(Strings.decode("", ""));
                }
                r.status = object.optInt(Strings.decode("", ""));
                r.time = object.optLong(Strings.decode("", ""));
                r.amount = object.optInt(Strings.decode("", ""));
                this.requestCallback.activity.records.add(r);
            }
        }
        this.requestCallback.activity.loading = false;
        boolean refresh = this.requestCallback.refresh;
        AppHelper.runOnUiThread(() -> refreshList(refresh));
    }

    public final void showErrorAndRefresh(String errmsg, boolean refresh) {
        Toast.makeText(requestCallback.activity, errmsg, Toast.LENGTH_SHORT).show();
        DrarobexWithdrawHistoryActivity.applyRecords(this.requestCallback.activity, refresh);
    }

    private void refreshList(boolean refresh) {
        DrarobexWithdrawHistoryActivity.applyRecords(this.requestCallback.activity, refresh);
    }
}
