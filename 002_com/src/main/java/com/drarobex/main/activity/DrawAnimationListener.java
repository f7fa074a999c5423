/*
 * Reacts to the end of the final decelerating spin by copying the people and time counts into
 * their views, refreshing the countdown and opening the result dialog. Award index 1 to 5 picks a
 * prize name that is formatted into the award message under the award title; 6 uses the nothing
 * title and nothing message.
 */
package com.drarobex.main.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.abilvcha.main.R;

public class DrawAnimationListener extends AnimatorListenerAdapter {
    /**
     * Holds the draw callback only to reach its activity.
     */
    public final LotteryDrawCallback callback;

    public DrawAnimationListener(LotteryDrawCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        DrarobexLotteryActivity activity = callback.activity;
        activity.peopleView.setText(String.valueOf(activity.peopleCount));
        activity.timeView.setText(String.valueOf(activity.timeCount));
        DrarobexLotteryActivity.refreshCountdown(callback.activity);
        int titleResId = R.string.lottery_get_award_title;
        int awardNameRes;
        switch (activity.awardIndex) {
            case 1:
                awardNameRes = R.string.lottery_1;
                break;
            case 2:
                awardNameRes = R.string.lottery_2;
                break;
            case 3:
                awardNameRes = R.string.lottery_3;
                break;
            case 4:
                awardNameRes = R.string.lottery_4;
                break;
            case 5:
                awardNameRes = R.string.lottery_5;
                break;
            case 6:
                awardNameRes = R.string.lottery_6;
                titleResId = R.string.lottery_nothing;
                break;
            default:
                awardNameRes = 0;
                break;
        }
        // The default is the no-prize text; any index other than 6 replaces it with the award
        // message that has the prize name inserted.
        String message = activity.getString(R.string.lottery_nothing_content);
        if (activity.awardIndex != 6) {
            message = String.format(activity.getString(R.string.lottery_get_award_content), activity.getString(awardNameRes));
        }
        DrarobexLotteryActivity.showResult(callback.activity, titleResId, message);
    }
}
