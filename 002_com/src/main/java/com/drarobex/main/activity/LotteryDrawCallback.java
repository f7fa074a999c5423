/*
 * Handles the draw response by storing coins, counts and the award index in the activity. On the
 * UI thread it then swaps the endless waiting spin for a decelerating spin that stops on the
 * award's sector, and DrawAnimationListener shows the result when that spin ends. On error the
 * spin stops and the message appears as a toast.
 */
package com.drarobex.main.activity;

import android.animation.ObjectAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import org.json.JSONObject;

import unnamed.AccountManager;
import unnamed.AppHelper;
import unnamed.JsonCallback;
import unnamed.Strings;

public class LotteryDrawCallback implements JsonCallback {
    public final DrarobexLotteryActivity activity;

    public LotteryDrawCallback(DrarobexLotteryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(int code, String msg) {
        AppHelper.runOnUiThread(() -> showErrorAndStop(msg));
    }

    @Override
    public void onSuccess(JSONObject json) {
        AccountManager.getInstance().saveCoins(json.optInt(Strings.decode("", ""), 0));
        activity.peopleCount = json.optInt(Strings.decode("", ""), 0);
        activity.timeCount = json.optInt(Strings.decode("", ""), 0);
        // No default is given here, so optInt reads a missing key as 0.
        activity.awardIndex = json.optInt(Strings.decode("", ""));
        AppHelper.runOnUiThread(this::startSpin);
    }

    private void startSpin() {
        activity.countView.setText(String.valueOf(AccountManager.getInstance().getAvailableCoins()));
        // Three full turns plus the 60-degree sector offset of the won award.
        float targetRotation = (7 - activity.awardIndex) * 60 + 1080 - activity.rotateImage.getRotation();
        // Cancels the waiting spin started by the tap or retry before replacing it.
        activity.spinAnimator.cancel();
        activity.spinAnimator = ObjectAnimator.ofFloat(activity.rotateImage, Strings.decode("", ""), 0, targetRotation);
        // Example: award 2 with the image at 30 degrees gives 5 * 60 + 1080 - 30 = 1350 degrees
        // and a duration of 1000 * 1350 / 360 = 3750 ms, about one turn per second.
        activity.spinAnimator.setDuration((long) (1000.0f * targetRotation / 360.0f));
        activity.spinAnimator.setInterpolator(new DecelerateInterpolator());
        activity.spinAnimator.addListener(new DrawAnimationListener(this));
        activity.spinAnimator.start();
    }

    private void showErrorAndStop(String msg) {
        activity.spinAnimator.cancel();
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
