/*
 * Receives status updates for one withdrawal-history request and remembers whether it was a
 * refresh load. Status 0 marks the activity as failed and re-renders. Status 5 hands the response
 * text to StringUtils.parseJsonResponse with a PageResponseCallback that parses the page. Other
 * statuses are ignored.
 */
package com.drarobex.main.activity;

import unnamed.AppHelper;
import unnamed.BaseHttpRequest;
import unnamed.LoadingDialogs;
import unnamed.RequestCallback;
import unnamed.StringUtils;

public class PageRequestCallback implements RequestCallback {
    public final DrarobexWithdrawHistoryActivity activity;
    public final boolean refresh;

    public PageRequestCallback(DrarobexWithdrawHistoryActivity activity, boolean refresh) {
        this.activity = activity;
        this.refresh = refresh;
    }

    @Override
    public void onRequestStatus(BaseHttpRequest baseHttpRequest, int status, Object result) {
        switch (status) {
            case 0:
                // 请求失败
                this.activity.loading = false;
                this.activity.loadFailed = true;
                // The loading dialog is shown only for refresh loads, so only they dismiss it.
                if (this.refresh) {
                    LoadingDialogs.dismiss();
                }
                AppHelper.runOnUiThread(this::showListAfterError);
                break;
            case 5:
                // 请求完成
                if (this.refresh) {
                    LoadingDialogs.dismiss();
                }
                StringUtils.parseJsonResponse((String) result, new PageResponseCallback(this));
                break;
            default:
                break;
        }
    }

    private void showListAfterError() {
        // Passes refresh as false, so an existing adapter is kept and marked with setLoadError,
        // while an empty list shows the retry text.
        DrarobexWithdrawHistoryActivity.applyRecords(this.activity, false);
    }
}
