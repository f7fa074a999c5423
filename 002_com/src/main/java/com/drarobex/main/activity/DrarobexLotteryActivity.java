/*
 * Runs the lottery screen: a spin control that spends a draw, a coin or trial countdown, and
 * shortcuts to login, charging and invites. Tapping start begins an endless one-second spin and
 * posts a draw request. LotteryDrawCallback then replaces that spin with a decelerating one aimed
 * at the won sector, and DrawAnimationListener fills in the counts and opens the result dialog.
 * Count requests go through LotteryCountCallback. spinAnimator is the one animator that each of
 * these steps cancels and replaces, and callbacks post their view work through
 * AppHelper.runOnUiThread.
 */
package com.drarobex.main.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.ArrayMap;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.AccountManager;
import unnamed.ApiUrls;
import unnamed.AppHelper;
import unnamed.BaseHttpRequest;
import unnamed.HttpRequest;
import unnamed.StringUtils;
import unnamed.Strings;

public class DrarobexLotteryActivity extends BaseActivity {
    public TextView countView;
    public ImageView startButtonImage;
    public TextView showView;
    public TextView peopleView;
    public TextView timeView;
    public ImageView rotateImage;
    public Button registerButton;
    public Button chargeButton;

    /**
     * The count and draw callbacks write these before posting to the UI thread, which reads them
     * when it refreshes views; volatile makes those writes visible there.
     */
    public volatile int peopleCount = 0;
    public volatile int timeCount = 0;
    /**
     * Award slot from the latest draw response; DrawAnimationListener maps 1 to 6 to a message,
     * with 6 meaning no prize.
     */
    public int awardIndex = 1;

    /**
     * Lets a second start tap see that a spin is running, and lets the draw callback, retry and
     * onDestroy cancel it.
     */
    public ObjectAnimator spinAnimator;
    public CountDownTimer countdownTimer;

    /**
     * These static bridges let DrawAnimationListener refresh the counter and open the result
     * dialog once the final spin ends.
     */
    public static void refreshCountdown(DrarobexLotteryActivity activity) {
        activity.updateCountdown();
    }

    public static void showResult(DrarobexLotteryActivity activity, int titleRes, String content) {
        activity.showDialog(titleRes, content);
    }

    /**
     * Both screens are started with request code 1; onActivityResult ignores the code and reloads
     * the counts when either returns.
     */
    private void openLoginActivity(final View view) {
        startActivityForResult(new Intent(this, DrarobexLoginActivity.class).putExtra(DrarobexLoginActivity.MODE_EXTRA_KEY, 2), 1);
    }

    private void openChargeActivity(final View view) {
        startActivityForResult(new Intent(this, DrarobexChargeActivity.class), 1);
    }

    private void onStartClick(final View view) {
        // A tap while the spin runs is ignored, so repeated taps post no extra draws.
        if (spinAnimator != null && spinAnimator.isRunning()) {
            return;
        }
        // Below one available coin no request is sent; the dialog offers invite and charge, and
        // its right button only closes it.
        if (AccountManager.getInstance().getAvailableCoins() < 1) {
            showDialog(R.string.lottery_later, getString(R.string.lottery_later_content));
            return;
        }
        // Endless linear spin from 0 to 360, one turn per second, on the property named by the
        // decoded string; it runs while the draw request is pending.
        spinAnimator = ObjectAnimator.ofFloat(rotateImage, Strings.decode("", ""), 0, 360);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setDuration(1000);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.start();
        requestLottery();
    }

    public final void loadLotteryCount() {
        // Handles a return from login: once the account has a phone, the register button switches
        // to its completed state, and this runs once because the button stays disabled.
        if (AccountManager.getInstance().hasPhone() && registerButton.isEnabled()) {
            registerButton.setEnabled(false);
            registerButton.setText(R.string.app_completed);
        }
        HttpRequest request = new HttpRequest();
        request.setCallback((baseRequest, result, content) -> onLotteryCountResult(baseRequest, result, content));
        request.post(ApiUrls.getLotteryCountUrl(), ApiUrls.signParams(new ArrayMap<>()));
    }

    public final void updateCountdown() {
        long trialRemaining = AccountManager.getInstance().getTrialRemaining();
        // The countdown shows only while more than one second of trial remains and the coin count
        // is zero; otherwise the label shows getCoins() + 1.
        if (trialRemaining <= 1000L || AccountManager.getInstance().getCoins() != 0) {
            showView.setText(R.string.lottery_num);
            countView.setText(String.valueOf(AccountManager.getInstance().getCoins() + 1));
            return;
        }
        showView.setText(R.string.lottery_countdown);
        // Example: 125000 ms left gives 125000 / 60000 = 2 minutes and 125000 % 60000 / 1000 = 5
        // seconds, each formatted with the decoded pattern and joined by the decoded separator.
        countView.setText(String.format(Strings.decode("", ""), trialRemaining / 60000L) + Strings.decode("", "") + String.format(Strings.decode("", ""), trialRemaining % 60000L / 1000L));
        countView.requestLayout();
        // Cancelling the old timer keeps a single timer writing countView when this runs again
        // after a draw.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        layoutDone = false;
        // Ticks every 500 ms and recomputes minutes and seconds from the time left at each tick.
        countdownTimer = new CountDownTimer(AccountManager.getInstance().getTrialRemaining(), 500L) {
            @Override
            public void onTick(long millisUntilFinished) {
                long minutes = millisUntilFinished / 60000L;
                long seconds = millisUntilFinished % 60000L / 1000L;
                countView.setText(String.format(Strings.decode("", ""), minutes) + Strings.decode("", "") + String.format(Strings.decode("", ""), seconds));
                if (!layoutDone) {
                    countView.requestLayout();
                    layoutDone = true;
                }
            }

            @Override
            public void onFinish() {
                // When the trial time runs out, the label switches to the count form with a fixed
                // value of 1.
                showView.setText(R.string.lottery_num);
                countView.setText(String.valueOf(1));
                countView.requestLayout();
            }
        };
        countdownTimer.start();
    }

    public final void onLotteryCountResult(BaseHttpRequest baseRequest, int result, Object content) {
        // Result 0 shows a failure toast on the UI thread, and 5 passes the content string to the
        // JSON parser with LotteryCountCallback. Any other code is ignored, and parse exceptions
        // are only printed.
        if (result == 0) {
            AppHelper.runOnUiThread(DrarobexLotteryActivity.this::showGetCountFail);
        } else if (result == 5) {
            try {
                StringUtils.parseJsonResponse((String) content, new LotteryCountCallback(this));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public final void showGetCountFail() {
        Toast.makeText(this, getString(R.string.get_lottery_count_fail), Toast.LENGTH_SHORT).show();
    }

    public final void requestLottery() {
        HttpRequest request = new HttpRequest();
        request.setCallback((baseRequest, result, content) -> onLotteryResult(baseRequest, result, content));
        request.post(ApiUrls.getLotteryDrawUrl(), ApiUrls.signParams(new ArrayMap<>()));
    }

    public final void onLotteryResult(BaseHttpRequest baseRequest, int result, Object content) {
        if (result == 0) {
            AppHelper.runOnUiThread(DrarobexLotteryActivity.this::onDrawFailed);
        } else if (result == 5) {
            try {
                // The draw response is applied to the account first, then parsed for the draw
                // fields; any exception stops the spin and shows the failure toast.
                AccountManager.getInstance().applyLoginResponse((String) content, null);
                StringUtils.parseJsonResponse((String) content, new LotteryDrawCallback(this));
            } catch (Throwable t) {
                t.printStackTrace();
                AppHelper.runOnUiThread(DrarobexLotteryActivity.this::onDrawFailed);
            }
        }
    }

    /**
     * Serves as both the result dialog and the out-of-coins dialog: left opens invites, middle
     * opens charging, and right retries a draw when coins remain or otherwise only closes.
     */
    public final void showDialog(final int titleRes, final String content) {
        Dialog dialog = new Dialog(this, R.style.dialog_default);
        dialog.setContentView(R.layout.lottery_dialog_layout);
        TextView titleView = dialog.findViewById(R.id.lottery_dialog_title);
        TextView contentView = dialog.findViewById(R.id.lottery_dialog_content);
        TextView leftButton = dialog.findViewById(R.id.lottery_dialog_button1);
        TextView midButton = dialog.findViewById(R.id.lottery_dialog_button2);
        TextView rightButton = dialog.findViewById(R.id.lottery_dialog_button3);
        titleView.setText(titleRes);
        contentView.setText(content);
        leftButton.setOnClickListener(view -> openInviteFriend(view));
        midButton.setOnClickListener(view -> openChargeFromDialog(view));
        if (AccountManager.getInstance().getAvailableCoins() <= 0) {
            rightButton.setText(R.string.lottery_dialog_4);
            rightButton.setOnClickListener(view -> dismissDialog(dialog, view));
        } else {
            rightButton.setOnClickListener(view -> onRetryLottery(dialog, view));
        }
        // Any exception thrown by show() is caught and printed, which leaves the screen without a
        // dialog.
        try {
            dialog.show();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public final void onDrawFailed() {
        Toast.makeText(this, getString(R.string.login_activity_fail), Toast.LENGTH_SHORT).show();
        spinAnimator.cancel();
    }

    /**
     * Same waiting spin as a start tap, but any previous animator is cancelled first and no coin
     * check is made, because this button retries only if coins were available when the dialog was
     * built.
     */
    public final void onRetryLottery(final Dialog dialog, final View view) {
        dialog.dismiss();
        if (spinAnimator != null) {
            spinAnimator.cancel();
        }
        spinAnimator = ObjectAnimator.ofFloat(rotateImage, Strings.decode("", ""), 0, 360);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setDuration(1000);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.start();
        requestLottery();
    }

    public final void openInviteFriend(final View view) {
        startActivity(new Intent(this, DrarobexInviteFriendActivity.class));
    }

    public final void openChargeFromDialog(final View view) {
        startActivity(new Intent(this, DrarobexChargeActivity.class));
    }

    public static void dismissDialog(final Dialog dialog, final View view) {
        dialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the counts on every return, whatever the request and result codes, so coins
        // changed by login or charging show up.
        loadLotteryCount();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lets each new countdown timer request a layout on its first tick only.
     */
    public boolean layoutDone = false;

    @Override
    public void onDestroy() {
        // Stops the timer and animator from writing to this screen's views after it is destroyed.
        super.onDestroy();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (spinAnimator != null) {
            spinAnimator.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery);
        countView = findViewById(R.id.lottery_count);
        startButtonImage = findViewById(R.id.lottery_start);
        showView = findViewById(R.id.lottery_show);
        peopleView = findViewById(R.id.lottery_people);
        timeView = findViewById(R.id.lottery_time);
        rotateImage = findViewById(R.id.lottery_rotate);
        registerButton = findViewById(R.id.lottery_register_button);
        chargeButton = findViewById(R.id.lottery_charge_button);
        if (AccountManager.getInstance().hasPhone()) {
            registerButton.setEnabled(false);
            registerButton.setText(R.string.app_completed);
        } else {
            registerButton.setEnabled(true);
            registerButton.setText(R.string.app_go_register);
        }
        countView.setText(String.valueOf(AccountManager.getInstance().getCoins()));
        registerButton.setOnClickListener(view -> openLoginActivity(view));
        chargeButton.setOnClickListener(view -> openChargeActivity(view));
        startButtonImage.setOnClickListener(view -> onStartClick(view));
        // Shows the countdown first from cached account data, then refreshes the counts from the
        // server.
        updateCountdown();
        loadLotteryCount();
    }
}
