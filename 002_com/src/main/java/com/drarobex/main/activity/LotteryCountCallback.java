/*
 * Handles the lottery count response for DrarobexLotteryActivity. On success it stores the coins
 * and the people and time counts, then posts a view refresh to the UI thread; on error it posts a
 * toast with the server message.
 */
package com.drarobex.main.activity;

import android.widget.Toast;

import org.json.JSONObject;

import unnamed.AccountManager;
import unnamed.AppHelper;
import unnamed.JsonCallback;
import unnamed.Strings;

public class LotteryCountCallback implements JsonCallback {
    public final DrarobexLotteryActivity activity;

    public LotteryCountCallback(DrarobexLotteryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(int code, String msg) {
        AppHelper.runOnUiThread(() -> showToast(msg));
    }

    @Override
    public void onSuccess(JSONObject json) {
        // Keys come from Strings.decode; a missing key reads as 0.
        AccountManager.getInstance().saveCoins(json.optInt(Strings.decode("", ""), 0));
        activity.peopleCount = json.optInt(Strings.decode("", ""), 0);
        activity.timeCount = json.optInt(Strings.decode("", ""), 0);
        AppHelper.runOnUiThread(() -> refreshViews());
    }

    private void refreshViews() {
        // Shows available coins, not the raw count saved above.
        activity.countView.setText(String.valueOf(AccountManager.getInstance().getAvailableCoins()));
        activity.peopleView.setText(String.valueOf(activity.peopleCount));
        activity.timeView.setText(String.valueOf(activity.timeCount));
    }

    public final void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
