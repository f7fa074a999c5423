/*
 * Builds and refreshes the account page. onCreateView inflates the layout, wires one shared click
 * listener and fills user info and the service menu grid. onResume re-syncs user info, red dots,
 * VIP state and the lottery countdown, and registers a broadcast receiver that re-runs
 * updateVipInfo; onPause cancels the timer and animation and unregisters that receiver. Clicks are
 * dispatched by view id in onViewClick, mostly to other activities or URLs, while invite actions
 * go through requireLogin. The created flag makes the refresh methods do nothing until the views
 * are bound, and updateVipInfo always ends by restarting the lottery timer.
 */
package com.drarobex.main.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.abilvcha.main.R;
import com.drarobex.main.activity.DrarobexAboutActivity;
import com.drarobex.main.activity.DrarobexChangePasswordActivity;
import com.drarobex.main.activity.DrarobexChargeActivity;
import com.drarobex.main.activity.DrarobexCommonProblemActivity;
import com.drarobex.main.activity.DrarobexForgetPasswordActivity;
import com.drarobex.main.activity.DrarobexIconMaskActivity;
import com.drarobex.main.activity.DrarobexInviteFriendActivity;
import com.drarobex.main.activity.DrarobexLoginActivity;
import com.drarobex.main.activity.DrarobexLossPreventionActivity;
import com.drarobex.main.activity.DrarobexLotteryActivity;
import com.drarobex.main.activity.DrarobexPromotionManagerActivity;
import com.drarobex.main.activity.DrarobexSettingActivity;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.Callback;
import unnamed.LoadingDialogs;
import unnamed.HeaderHelper;
import unnamed.HelpDialog;
import unnamed.GridMenuItem;
import unnamed.HttpRequest;
import unnamed.ApiUrls;
import unnamed.AccountManager;
import unnamed.AppHelper;
import unnamed.AppLog;
import unnamed.Strings;
import unnamed.BaseHttpRequest;
import unnamed.StringUtils;
import unnamed.LoginResultListener;
import unnamed.DialogFactory;

public class MyFragment extends BaseFragment {


    /**
     * Root view inflated in onCreateView and returned as the fragment's view.
     */
    public ViewGroup container;
    public TextView mName;
    public View mShare;
    public TextView mId;
    public TextView mVipTextView;
    public ImageView mVipStateView;
    public TextView mVipActivate;
    public ViewGroup mVipHeadGroup;
    public TextView mVipDes;
    public TextView mLotteryMinute;
    public TextView mLotterySecond;
    public View mLotteryGo;
    public TextView mInvite;
    public ViewGroup mVipBottomGroup;
    public ViewGroup mMenuGrid;
    public ImageView mLotteryRedDot;
    public ImageView mChatRedDot;
    /**
     * One listener shared by every clickable header view and menu item. initClickListener must
     * create it before initViews and buildMenuGrid run, or they would attach null.
     */
    public View.OnClickListener onClickListener = null;
    /**
     * Set at the end of initViews. refreshUserInfo and refreshRedDots return early while it is
     * false, because the view fields are still null.
     */
    public boolean created = false;
    /**
     * Non-null from registerChargedReceiver until onPause; the null check in
     * registerChargedReceiver prevents a second registration.
     */
    public BroadcastReceiver mChargedReceiver;
    /**
     * Lottery countdown, replaced on every startLotteryTimer call and cancelled in onPause.
     */
    public CountDownTimer mTimer;
    /**
     * Pulse animation on the lottery button; it is cancelled before being replaced, so only one
     * runs at a time.
     */
    public AnimatorSet mAnimatorSet;

    /**
     * Creates the method reference to onViewClick only once per fragment instance, so every later
     * view creation reuses the same listener.
     */
    private void initClickListener() {
        if (onClickListener == null) {
            onClickListener = this::onViewClick;
        }
    }

    /**
     * Binds the view fields and attaches the shared listener to the fixed header buttons. It also
     * sets the first red-dot state: the lottery dot shows when lottery chances are above zero, and
     * the chat dot shows when there is an unread chat. mName gets its listener later, in
     * refreshUserInfo.
     */
    private void initViews(ViewGroup view) {
        mName = view.findViewById(R.id.my_fragment_person_name);
        mShare = view.findViewById(R.id.my_fragment_share);
        mId = view.findViewById(R.id.my_fragment_person_id);
        mVipTextView = view.findViewById(R.id.my_fragment_vip_state);
        mVipStateView = view.findViewById(R.id.my_fragment_vip_state_view);
        mVipActivate = view.findViewById(R.id.my_fragment_vip_activate);
        mVipHeadGroup = view.findViewById(R.id.my_fragment_vip_head_group);
        mVipDes = view.findViewById(R.id.my_fragment_vip_des);
        mLotteryMinute = view.findViewById(R.id.lottery_minute);
        mLotterySecond = view.findViewById(R.id.lottery_second);
        mLotteryGo = view.findViewById(R.id.my_fragment_lottery_go);
        mInvite = view.findViewById(R.id.my_fragment_invite_friends);
        mVipBottomGroup = view.findViewById(R.id.my_fragment_vip_bottom_group);
        mMenuGrid = view.findViewById(R.id.my_fragment_more_service_group);
        mLotteryRedDot = view.findViewById(R.id.my_fragment_red);
        mChatRedDot = view.findViewById(R.id.my_fragment_cus_red);
        view.findViewById(R.id.my_fragment_invitation_code_copy)
                .setOnClickListener(onClickListener);
        view.findViewById(R.id.my_fragment_icon_mask).setOnClickListener(onClickListener);
        view.findViewById(R.id.my_fragment_feedback).setOnClickListener(onClickListener);
        view.findViewById(R.id.my_fragment_buy).setOnClickListener(onClickListener);
        view.findViewById(R.id.my_fragment_lottery).setOnClickListener(onClickListener);
        view.findViewById(R.id.my_fragment_vip_activate_group)
                .setOnClickListener(onClickListener);
        view.findViewById(R.id.my_fragment_setting).setOnClickListener(onClickListener);
        mShare.setOnClickListener(onClickListener);
        mInvite.setOnClickListener(onClickListener);
        if (AccountManager.getInstance().getLotteryChances() > 0) {
            mLotteryRedDot.setVisibility(View.VISIBLE);
        } else {
            mLotteryRedDot.setVisibility(View.GONE);
        }
        if (AppHelper.hasUnreadChat()) {
            mChatRedDot.setVisibility(View.VISIBLE);
        } else {
            mChatRedDot.setVisibility(View.GONE);
        }

        // Set last, so the refresh methods never see half-bound fields.
        created = true;
    }

    /**
     * Registers a receiver that re-runs updateVipInfo when it gets a broadcast whose action equals
     * the string from Strings.decode; the filter uses the same string.
     */
    private void registerChargedReceiver() {
        if (mChargedReceiver == null) {
            mChargedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Strings.decode("", "").equals(action)) {
                        updateVipInfo();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Strings.decode("", ""));
            // A failed registration is logged instead of thrown. mChargedReceiver stays set in
            // that case, so later calls skip registering until onPause clears it.
            try {
                getActivity().registerReceiver(mChargedReceiver, intentFilter);
            } catch (Throwable e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * If already logged in, the listener's onSuccess runs at once. Otherwise a loading dialog
     * shows, AccountManager.login starts, and the dialog is dismissed before the result is
     * forwarded. A null listener is allowed; only the dialog is shown and dismissed.
     */
    public final void requireLogin(LoginResultListener callback) {
        if (AccountManager.getInstance().isLoggedIn()) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            LoadingDialogs.show(getActivity(), R.string.string_loading, null);
            AccountManager.getInstance().login(true, new Callback() {
                @Override
                public void onFailure(int code, String msg) {
                    LoadingDialogs.dismiss();
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                @Override
                public void onSuccess() {
                    LoadingDialogs.dismiss();
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            });
        }
    }

    /**
     * Handles every click from the shared listener by view id. Grid items get their ids in
     * addMenuItems, so header views and menu entries both arrive here.
     */
    private void onViewClick(View view) {
        // Taps that StringUtils.isDoubleClick reports as a double click are dropped, so a quick
        // second tap does not run the same action twice.
        if (StringUtils.isDoubleClick()) {
            return;
        }
        switch (view.getId()) {

            // Reachable only while mName has the listener, which refreshUserInfo sets for
            // logged-out and guest users and removes for registered ones.
            case R.id.my_fragment_person_name:
                startActivity(new Intent(getActivity(), DrarobexLoginActivity.class));
                break;


            case R.id.my_fragment_vip_activate_group:
                startActivity(new Intent(getActivity(), DrarobexChargeActivity.class));
                break;

            case R.id.my_fragment_lottery:
                startActivity(new Intent(getActivity(), DrarobexLotteryActivity.class));
                break;

            case R.id.my_fragment_buy:
                startActivity(new Intent(getActivity(), DrarobexChargeActivity.class));
                break;
            case R.id.my_fragment_check_ip:
                StringUtils.openUrlSimple(getActivity(), Strings.decode("", ""));
                break;
            // These three all need an account. InviteCallback opens the invite screen on success
            // or shows a toast on failure.
            case R.id.my_fragment_share:
            case R.id.my_fragment_vip_bottom_group:
            case R.id.my_fragment_invite_friends:
                requireLogin(new InviteCallback(this));
                break;
            // Copies whatever mId currently shows, the user id or its placeholder, to the
            // clipboard as plain text.
            case R.id.my_fragment_invitation_code_copy: {
                ClipboardManager clipboard = getActivity()
                        .getSystemService(ClipboardManager.class);
                ClipData clipData = ClipData
                        .newPlainText(Strings.decode("", ""), mId.getText());
                clipboard.setPrimaryClip(clipData);
                Toast.makeText(getActivity(), getString(R.string.my_fragment_copy_id),
                        Toast.LENGTH_SHORT).show();
            }
            break;
            case R.id.my_fragment_test_speed:
                StringUtils.openUrlSimple(getActivity(), Strings.decode("", ""));
                break;

            case R.id.my_fragment_about:
                startActivity(new Intent(getActivity(), DrarobexAboutActivity.class));
                break;
            case R.id.agent_manager:
                // The path from Strings.decode is appended to the host chosen by
                // ApiUrls.resolveHost; the voucher case below builds its URL the same way.
                StringUtils.openUrlSimple(getActivity(), ApiUrls.resolveHost() + Strings.decode("", ""));
                break;
            case R.id.make_money:
                startActivity(new Intent(getActivity(), DrarobexInviteFriendActivity.class));
                break;
            case R.id.promotion_manager:
                startActivity(new Intent(getActivity(), DrarobexPromotionManagerActivity.class));
                break;
            case R.id.voucher:
                StringUtils.openUrlSimple(getActivity(), ApiUrls.resolveHost() + Strings.decode("", ""));
                break;

            case R.id.tg_icon:
                StringUtils.openUrlDefault(getActivity(), DrarobexLossPreventionActivity.telegramLink, null);
                break;
            // Calls the config endpoint with signed but otherwise empty parameters. The reply is
            // handled in onUpdateCheckResult.
            case R.id.my_fragment_check_update: {
                HttpRequest request = new HttpRequest().setListener((httpRequest, event, result) -> onUpdateCheckResult(httpRequest, event, result));
                HashMap param = new HashMap();
                request.execute(ApiUrls.getConfigUrl(), ApiUrls.signParams(param));
            }
            break;
            case R.id.my_fragment_common_problem:
                startActivity(new Intent(getActivity(), DrarobexCommonProblemActivity.class));
                break;
            case R.id.my_fragment_feedback:
                AppHelper.openCustomerService(getActivity());
                break;
            case R.id.my_fragment_loss_prevention:
                startActivity(new Intent(getActivity(), DrarobexLossPreventionActivity.class));
                break;
            case R.id.my_fragment_icon_mask:
                startActivity(new Intent(getActivity(), DrarobexIconMaskActivity.class));
                break;
            case R.id.my_fragment_change_password: {
                // Unregistered accounts only get a toast. The break inside the block leaves the
                // switch before the activity starts.
                if (!AccountManager.getInstance().isRegistered()) {
                    Toast.makeText(getActivity(), getString(R.string.register_accoun), Toast.LENGTH_SHORT).show();
                    break;
                }
                startActivity(new Intent(getActivity(), DrarobexChangePasswordActivity.class));
            }
            break;
            case R.id.my_fragment_account_security: {
                if (!AccountManager.getInstance().isRegistered()) {
                    Toast.makeText(getActivity(), getString(R.string.register_accoun), Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent = new Intent(getActivity(), DrarobexForgetPasswordActivity.class);
                // Opens the password-recovery screen, with the extra switching it to security
                // mode.
                intent.putExtra(DrarobexForgetPasswordActivity.EXTRA_SECURITY_MODE, true);
                startActivity(intent);
            }
            break;
            case R.id.my_fragment_setting: {
                startActivity(new Intent(getActivity(), DrarobexSettingActivity.class));
                break;
            }

            // Only registered accounts get the logout confirmation; in other states the tap does
            // nothing.
            case R.id.logout_icon: {
                if (AccountManager.getInstance().isRegistered()) {
                    showLogoutDialog();
                }
            }
            break;

        }
    }

    /**
     * Static accessors the anonymous countdown timer in startLotteryTimer uses to reach the two
     * text views.
     */
    public static TextView getLotteryMinuteText(MyFragment fragment) {
        return fragment.mLotteryMinute;
    }

    public static TextView getLotterySecondText(MyFragment fragment) {
        return fragment.mLotterySecond;
    }

    /**
     * Shows the ready state. Both countdown fields get a fixed text, and the go button starts an
     * endless pulse from two animators that each run 1 to 1.1 to 1 on properties named by
     * Strings.decode.
     */
    public final void showLotteryReady() {
        // Guards calls made before initViews. Only the minute field is checked because initViews
        // binds both fields together.
        if (mLotteryMinute != null) {
            mLotteryMinute.setText(Strings.decode("", ""));
            mLotterySecond.setText(Strings.decode("", ""));
        }
        if (mLotteryGo != null) {
            // Any earlier pulse is cancelled first, so repeated calls never stack animations.
            if (mAnimatorSet != null) {
                mAnimatorSet.cancel();
            }
            mAnimatorSet = new AnimatorSet();
            ObjectAnimator bgAnimator1 = ObjectAnimator.ofFloat(mLotteryGo, Strings.decode("", ""), 1f, 1.1f, 1f);
            ObjectAnimator bgAnimator2 = ObjectAnimator.ofFloat(mLotteryGo, Strings.decode("", ""), 1f, 1.1f, 1f);
            //设置无限重复
            bgAnimator1.setRepeatCount(ValueAnimator.INFINITE);
            bgAnimator2.setRepeatCount(ValueAnimator.INFINITE);
            // AnimatorSet.setDuration applies 500 ms to each child animator, replacing their own
            // durations.
            mAnimatorSet.setDuration(500);
            // 两个动画同时执行
            mAnimatorSet.play(bgAnimator1).with(bgAnimator2);
            mAnimatorSet.start();
        }
    }

    /**
     * Static hook the timer's onFinish uses to switch to the ready state.
     */
    public static void resetLotteryFromTimer(MyFragment fragment) {
        fragment.showLotteryReady();
    }

    /**
     * Cancels any earlier timer, so only one updates the views. With no lottery chances left, it
     * stops the pulse and counts down AccountManager's lottery countdown in 500 ms ticks. When
     * that ends, or when chances are already above zero, showLotteryReady runs.
     */
    public final void startLotteryTimer() {
        AppHelper.stopping = false;
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (AccountManager.getInstance().getLotteryChances() <= 0) {
            if (mAnimatorSet != null) {
                mAnimatorSet.cancel();
            }
            mTimer = new CountDownTimer(AccountManager.getInstance().getLotteryCountdown(), 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Example: with 125000 ms left, minutes is 125000 / 60000 = 2 and seconds is
                    // (125000 % 60000) / 1000 = 5.
                    long minutes = (millisUntilFinished / (60 * 1000));

                    long seconds = (millisUntilFinished % (60 * 1000)) / 1000;
                    // The field is null while the views are unbound; the tick then skips the
                    // update.
                    if (MyFragment.getLotteryMinuteText(MyFragment.this) != null) {
                        MyFragment.getLotteryMinuteText(MyFragment.this).setText(String.format(Strings.decode("", ""), minutes));
                        MyFragment.getLotterySecondText(MyFragment.this).setText(String.format(Strings.decode("", ""), seconds));
                    }
                }

                @Override
                public void onFinish() {
                    MyFragment.resetLotteryFromTimer(MyFragment.this);

                }
            };
            mTimer.start();
        } else {
            showLotteryReady();
        }
    }

    /**
     * Re-applies both red dots from the current state. Each view is changed only when its state
     * differs from the target, checked with isShown for chat and getVisibility for lottery.
     */
    public void refreshRedDots() {
        if (!created) {
            return;
        }
        if (AppHelper.hasUnreadChat()) {
            if (!mChatRedDot.isShown()) {
                mChatRedDot.setVisibility(View.VISIBLE);
            }
        } else {
            if (mChatRedDot.isShown()) {
                mChatRedDot.setVisibility(View.GONE);
            }
        }
        if (AccountManager.getInstance().getLotteryChances() > 0) {
            if (mLotteryRedDot.getVisibility() != View.VISIBLE) {
                mLotteryRedDot.setVisibility(View.VISIBLE);
            }

        } else {
            if (mLotteryRedDot.getVisibility() != View.GONE) {
                mLotteryRedDot.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static, so it can be passed as a Runnable method reference. It uses the top activity, not
     * this fragment, as the toast context.
     */
    public static void showNetworkError() {
        Toast.makeText(AppHelper.getTopActivity(), AppHelper.getString(R.string.web_fragment_network_error), Toast.LENGTH_SHORT).show();
    }


    /**
     * Inflates without a parent; the container argument is not used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = (ViewGroup) inflater.inflate(R.layout.my_fragment_layout, null);
        // Order matters: the listener must exist before initViews attaches it, and initViews must
        // set created before refreshUserInfo, which otherwise returns at once.
        initClickListener();
        initViews(this.container);
        refreshUserInfo();
        return this.container;
    }


    /**
     * Builds a horizontal row with weight sum 3 and a 16 dp top margin. Each item added with
     * weight 1 takes a third of the width, so a short last row leaves empty space instead of
     * stretching.
     */
    private LinearLayout createMenuRow() {
        LinearLayout line = new LinearLayout(getContext());
        LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        line.setWeightSum(3);
        lineParam.topMargin = StringUtils.dp(16);
        line.setLayoutParams(lineParam);
        line.setOrientation(LinearLayout.HORIZONTAL);
        return line;
    }

    /**
     * Rebuilds the service grid from scratch, clearing the old rows first so repeated refreshes
     * never duplicate items.
     */
    public final void buildMenuGrid() {
        mMenuGrid.removeAllViews();
        ArrayList<GridMenuItem> items = new ArrayList<GridMenuItem>();
        items.add(new GridMenuItem(R.id.agent_manager, R.drawable.agent_manager, R.string.agent_manager));
        items.add(new GridMenuItem(R.id.make_money, R.drawable.make_money, R.string.my_fragment_promotion_rebate));
        items.add(new GridMenuItem(R.id.promotion_manager, R.drawable.promotion_manager, R.string.promotion_manager));
        items.add(new GridMenuItem(R.id.voucher, R.drawable.voucher, R.string.voucher));
        // When HeaderHelper.channel equals the string from Strings.decode, this entry and the tg
        // entry below are left out.
        if (!Strings.decode("", "").equals(HeaderHelper.channel)) {
            items.add(new GridMenuItem(R.id.my_fragment_loss_prevention, R.drawable.my_fragment_loss_prevention, R.string.my_fragment_loss_prevention));
        }
        items.add(new GridMenuItem(R.id.my_fragment_common_problem, R.drawable.my_fragment_common_problem, R.string.my_fragment_common_problem));
        items.add(new GridMenuItem(R.id.my_fragment_check_ip, R.drawable.my_fragment_check_ip, R.string.my_fragment_check_ip));
        items.add(new GridMenuItem(R.id.my_fragment_test_speed, R.drawable.my_fragment_test_speed, R.string.test_speed));
        items.add(new GridMenuItem(R.id.my_fragment_check_update, R.drawable.my_fragment_check_update, R.string.check_update));
        if (!Strings.decode("", "").equals(HeaderHelper.channel)) {
            items.add(new GridMenuItem(R.id.tg_icon, R.drawable.tg_icon, R.string.add_tg_group));
        }
        addMenuItems(mMenuGrid, items, onClickListener);
    }

    /**
     * Lays items into rows of three using the shared listener. An item is skipped when it is the
     * logout entry and the account is not registered, or the agent entry and the account is not an
     * agent.
     */
    public final void addMenuItems(ViewGroup grid, ArrayList<GridMenuItem> items, View.OnClickListener listener) {
        int perLineItem = 0;

        LinearLayout lineLayout = null;
        for (int i = 0; i < items.size(); i++) {
            GridMenuItem item = items.get(i);


            if (AccountManager.getInstance().isRegistered() || item.id != R.id.logout_icon) {

                if (!AccountManager.getInstance().isAgent() && item.id == R.id.agent_manager) {
                    continue;
                }
                // A new row starts whenever the counter is back at zero, so lineLayout is non-null
                // by the time an item is added.
                if (perLineItem == 0) {
                    lineLayout = createMenuRow();
                }
                perLineItem++;
                ViewGroup menuItem = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.my_fragment_grid_view_item, null, false);
                menuItem.setId(item.id);
                ImageView imageView = menuItem.findViewById(R.id.my_fragment_grid_item_img);
                imageView.setBackgroundResource(item.iconRes);
                TextView textView = menuItem.findViewById(R.id.my_fragment_grid_item_name);
                textView.setText(item.nameRes);
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                itemParams.gravity = Gravity.CENTER_HORIZONTAL;
                lineLayout.addView(menuItem, itemParams);
                // A row goes into the grid once it holds three items or the last list item is
                // placed. With the ten-item list and the agent entry skipped, rows hold 3, 3 and
                // 3. With it shown they hold 3, 3, 3 and 1. When the channel drops two entries, an
                // agent gets rows of 3, 3 and 2.
                if (perLineItem == 3 || i == items.size() - 1) {
                    grid.addView(lineLayout);
                    perLineItem = 0;
                }


                menuItem.setOnClickListener(listener);
            }
        }
    }

    /**
     * Styles the VIP header, bottom group and text colors by tier. It then builds the
     * remaining-time line with highlighted digits and finally restarts the lottery timer.
     */
    public void updateVipInfo() {
        int textColor;

        if (AccountManager.getInstance().isVip()) {
            mVipHeadGroup.setBackgroundResource(R.drawable.my_fragment_vip_head_background);
            mVipBottomGroup.setBackgroundResource(R.drawable.my_fragment_vip_bottom_background);
            // VIP level 1 gets the plain VIP look; any other VIP level gets the supper drawables
            // and the svip color.
            if (AccountManager.getInstance().getVipLevel() == 1) {
                mVipTextView.setText(R.string.my_fragment_vip);
                mVipActivate.setText(R.string.my_fragment_open);
                mVipHeadGroup.setBackgroundResource(R.drawable.my_fragment_vip_head_background);
                mVipBottomGroup.setBackgroundResource(R.drawable.my_fragment_vip_bottom_background);
                mVipStateView.setImageResource(R.drawable.my_fragment_vip_state_icon);
                textColor = R.color.vip_high;
            } else {
                mVipActivate.setText(R.string.my_fragment_renewal);
                mVipHeadGroup.setBackgroundResource(R.drawable.my_fragment_vip_head_background_supper);
                mVipBottomGroup.setBackgroundResource(R.drawable.my_fragment_vip_bottom_background_supper);
                mVipTextView.setText(R.string.my_fragment_svip);
                mVipStateView.setImageResource(R.drawable.my_fragment_vip_state_icon_supper);
                textColor = R.color.svip_high;
            }
            mVipTextView.setTextColor(AppHelper.getColor(textColor));
            mVipDes.setTextColor(AppHelper.getColor(textColor));
            mVipDes.setTextColor(AppHelper.getColor(textColor));
            mInvite.setTextColor(AppHelper.getColor(textColor));
        } else {
            // For a non-VIP account, the not-VIP look is applied only when no time remains, with
            // the labels depending on isFreeVip. With time remaining, only the digit color changes
            // to black.
            long remaining = AccountManager.getInstance().getVipRemainingTime();
            textColor = R.color.black_color;
            if (remaining <= 0) {
                if (AccountManager.getInstance().isFreeVip()) {
                    mVipActivate.setText(R.string.my_fragment_open);
                    mVipTextView.setText(R.string.my_fragment_free_vip);
                } else {
                    mVipActivate.setText(R.string.my_fragment_active);
                    mVipTextView.setText(R.string.my_fragment_not_vip);
                }
                mVipHeadGroup.setBackgroundResource(R.drawable.my_fragment_not_vip_head_background);
                mVipBottomGroup.setBackgroundResource(R.drawable.my_fragment_not_vip_bottom_background);
                mVipStateView.setImageResource(R.drawable.my_fragment_not_vip_state_icon);
                mVipTextView.setTextColor(AppHelper.getColor(R.color.black_color));
                mVipDes.setTextColor(AppHelper.getColor(R.color.black_color));
                mInvite.setTextColor(AppHelper.getColor(R.color.black_color));
            }
        }

        // Reads the remaining time again; the line is built only when it is zero or more.
        long expireMilli = AccountManager.getInstance().getVipRemainingTime();
        if (expireMilli >= 0) {
            String hour = Strings.decode("", "");
            String minute = Strings.decode("", "");
            String day;
            // Days are split off only above 3,600,000,000 ms. Example: 3,700,000,000 ms gives 42
            // days with 71,200,000 left, then 19 hours with 2,800,000 left, then 46 minutes.
            if (expireMilli > 3600000000L) {
                day = (expireMilli / DateUtils.DAY_IN_MILLIS) + AppHelper.getString(R.string.time_day);
                expireMilli = expireMilli % DateUtils.DAY_IN_MILLIS;
            } else {
                day = "";
            }
            // Strict comparisons here and below: exactly one hour, or anything under a minute,
            // keeps the default text from Strings.decode.
            if (expireMilli > 3600 * 1000) {
                hour = String.valueOf(expireMilli / DateUtils.HOUR_IN_MILLIS);
                expireMilli = expireMilli % DateUtils.HOUR_IN_MILLIS;
            }
            if (expireMilli > 60 * 1000) {
                minute = String.valueOf(expireMilli / DateUtils.MINUTE_IN_MILLIS);
            }

            String beautifyExprieStr;
            // For special languages, a string from Strings.decode joins hours and minutes instead
            // of the hour unit.
            if (StringUtils.isSpecialLanguage()) {
                beautifyExprieStr = (AppHelper.getString(R.string.main_fragment_vip_time) + day + hour + Strings.decode("", "") + minute
                        + AppHelper.getString(R.string.mini));
            } else {
                beautifyExprieStr = (AppHelper.getString(R.string.main_fragment_vip_time) + day + hour
                        + AppHelper.getString(R.string.hour) + minute +
                        AppHelper.getString(R.string.mini));
            }
            SpannableString spannableString = new SpannableString(beautifyExprieStr);
            int cutStart = 0;
            boolean startReach = false;
            // 数字部分加大、加粗并着色
            for (int i = 0; i < beautifyExprieStr.length(); i++) {
                char ch = beautifyExprieStr.charAt(i);
                if (ch >= '0' && ch <= '9' && !startReach) {
                    cutStart = i;
                    startReach = true;
                }
                if (i == beautifyExprieStr.length() - 1 || (ch < '0' || ch > '9') && ch != ':') {
                    if (startReach) {
                        int end;
                        // The end index is exclusive. A run closed at the last character normally
                        // stops before it; for special languages it extends to the full length, so
                        // a final digit is included.
                        if (StringUtils.isSpecialLanguage() && i == beautifyExprieStr.length() - 1) {
                            end = beautifyExprieStr.length();
                        } else {
                            end = i;
                        }
                        spannableString.setSpan(new AbsoluteSizeSpan(StringUtils.dp(18)), cutStart, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(AppHelper.getColor(textColor)), cutStart, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), cutStart, end,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                        startReach = false;
                    }
                }
            }
            mVipDes.setText(spannableString);
            mVipDes.setPadding(0, 0, 0, 0);
            mVipStateView.setPadding(0, 0, 0, StringUtils.dp(3));
        }

        // A free VIP with exactly zero time left gets a fixed message and adjusted padding,
        // replacing the time line built above.
        if (AccountManager.getInstance().isFreeVip() && AccountManager.getInstance().getVipRemainingTime() == 0) {
            mVipDes.setText(R.string.free_vip_time);
            mVipDes.setPadding(0, StringUtils.dp(6), 0, 0);
            mVipStateView.setPadding(0, 0, 0, StringUtils.dp(1));
        }

        // Every VIP refresh, including each one from the charged receiver, restarts the lottery
        // countdown.
        startLotteryTimer();
    }

    /**
     * Fills the name, id and name icon for three account states, then rebuilds the menu grid,
     * whose entries depend on registration and agent status. Logged-out and guest users see the
     * visitor label, clickable to reach login; registered users see their name, not clickable,
     * with a different icon.
     */
    public void refreshUserInfo() {
        if (!created) {
            return;
        }

        if (!AccountManager.getInstance().isLoggedIn()) {
            mName.setText(R.string.my_fragment_visitor);
            mName.setOnClickListener(onClickListener);
            Drawable rightDrawable = getActivity().getDrawable(R.drawable.my_fragment_login_right_icon);
            rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
            mName.setCompoundDrawables(null, null, rightDrawable, null);

        } else if (AccountManager.getInstance().isGuest()) {
            mName.setText(R.string.my_fragment_visitor);
            mName.setOnClickListener(onClickListener);
            mId.setText(String.valueOf(AccountManager.getInstance().getUserId()));
            Drawable rightDrawable = getActivity().getDrawable(R.drawable.my_fragment_login_right_icon);
            rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
            mName.setCompoundDrawables(null, null, rightDrawable, null);
        } else if (AccountManager.getInstance().isRegistered()) {
            mName.setText(AccountManager.getInstance().getUserName());
            mName.setOnClickListener(null);
            mId.setText(String.valueOf(AccountManager.getInstance().getUserId()));
            Drawable rightDrawable = getActivity().getDrawable(R.drawable.my_fragment_logout_right_icon);
            rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
            mName.setCompoundDrawables(null, null, rightDrawable, null);

        }
        // The final id text: the user id, unless it is -1, in which case a fixed string. This
        // overrides the per-state id assignments above.
        if (AccountManager.getInstance().getUserId() != -1) {
            mId.setText(String.valueOf(AccountManager.getInstance().getUserId()));
        } else {
            mId.setText(Strings.decode("", ""));
        }

        buildMenuGrid();
    }

    /**
     * Builds a confirmation dialog whose positive button dismisses it and calls
     * AccountManager.logout through onLogoutConfirmed.
     */
    private void showLogoutDialog() {
        final HelpDialog dialog = DialogFactory.create(getActivity());
        dialog.setTitle(R.string.my_fragment_logout_alert_title);
        dialog.setPositiveText(getString(R.string.my_fragment_logout_alert_logout));
        dialog.setMessage(R.string.my_fragment_logout_alert_content);
        dialog.setOnPositiveButtonClickListener(view -> onLogoutConfirmed(dialog, view));

        dialog.show();
    }

    public static void onLogoutConfirmed(HelpDialog dialog, View view) {
        dialog.dismiss();
        AccountManager.getInstance().logout();

    }

    /**
     * Rebuilds user info only when the id or name on screen no longer matches AccountManager; red
     * dots, VIP state and the receiver are refreshed on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!String.valueOf(AccountManager.getInstance().getUserId()).equals(mId.getText())
                || !mName.getText().equals(AccountManager.getInstance().getUserName())) {
            refreshUserInfo();
        }
        refreshRedDots();
        updateVipInfo();


        // Registered on each resume and removed in onPause, so broadcast-driven VIP updates arrive
        // only while the fragment is resumed.
        registerChargedReceiver();
    }

    /**
     * Stops the countdown and pulse so they stop updating the views. Clearing the receiver field
     * in finally lets onResume register a fresh one even if unregistering threw.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
        if (mChargedReceiver != null) {
            try {
                getActivity().unregisterReceiver(mChargedReceiver);
            } catch (Throwable e) {
                AppLog.logException(e);
            } finally {
                mChargedReceiver = null;
            }
        }
    }

    /**
     * Event 0 shows the network-error toast on the UI thread, and event 5 parses the result text
     * as JSON and passes it to UpdateCallback. Other events are ignored.
     */
    public final void onUpdateCheckResult(BaseHttpRequest request, int event, Object result) {
        switch (event) {
            case 0: {
                AppHelper.runOnUiThread(MyFragment::showNetworkError);
            }
            break;
            case 5:
                StringUtils.parseJsonResponse((String) result, new UpdateCallback(this));
        }
    }
}
