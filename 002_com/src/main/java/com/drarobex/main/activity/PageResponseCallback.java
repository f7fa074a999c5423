/*
 * Turns a parsed withdrawal-history response into WithdrawRecord objects on the owning activity.
 * onSuccess stores the next cursor and more-pages flag, clears the list first for refresh loads,
 * appends each entry, then re-renders on the UI thread. onError marks the load as failed, shows
 * the server message as a toast and re-renders.
 */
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
        // The flags are cleared before switching threads, so the scroll listener and retry already
        // see the failed state.
        boolean refresh = this.requestCallback.refresh;
        this.requestCallback.activity.loading = false;
        this.requestCallback.activity.loadFailed = true;
        AppHelper.runOnUiThread(() -> showErrorAndRefresh(errmsg, refresh));
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {
        // optLong and optBoolean return 0 and false when a key is missing, so a response without
        // these keys stops further paging.
        this.requestCallback.activity.nextCursor = jsonObject.optLong(Strings.decode("", ""));
        this.requestCallback.activity.hasMore = jsonObject.optBoolean(Strings.decode("", ""));
        // A refresh replaces the list; a load-more appends to what is already held.
        if (this.requestCallback.refresh && this.requestCallback.activity.records != null) {
            this.requestCallback.activity.records.clear();
        }
        JSONArray array = jsonObject.optJSONArray(Strings.decode("", ""));
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                WithdrawRecord record = new WithdrawRecord();
                record.orderId = object.optString(Strings.decode("", ""));
                record.type = object.optInt(Strings.decode("", ""));
                record.address = object.optString(Strings.decode("", ""));
                // Wallet-only fields are read only for type 1; for other types they are left as
                // the new record has them.
                if (record.type == 1) {
                    // 提现到钱包
                    record.receivedAmount = object.optDouble(Strings.decode("", ""));
                    record.network = object.optInt(Strings.decode("", ""));
                    record.fee = object.optDouble(Strings.decode("", ""));
                    record.txHash = object.optString(Strings.decode("", ""));
                }
                record.status = object.optInt(Strings.decode("", ""));
                record.time = object.optLong(Strings.decode("", ""));
                // Amount is kept as an int in hundredths; the detail screen divides it by 100 for
                // display.
                record.amount = object.optInt(Strings.decode("", ""));
                this.requestCallback.activity.records.add(record);
            }
        }
        // loadFailed is not touched here because requestPage already cleared it before sending.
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
