/*
 * Shows a VIP purchase screen with eight plan cards and four payment-method rows, then posts an
 * order for the chosen plan and payment type. onCreate fills every card through setupChargeItem,
 * which writes the title, per-day price and discount and passes styling to updateItemSelection.
 * The card passed as selected, the super two-year card, becomes selectedItem and sets
 * selectedMonthCount, timeText and totalPriceText. Taps go through selectChargeItem and
 * selectPayMethod, which keep the selected views and their codes in step. While VIP is active, a
 * countdown shows the remaining time and re-runs the card setup when it ends, and onChargeClick
 * either shows a blocking dialog or calls createOrder, whose reply opens the returned payment URL.
 */
package com.drarobex.main.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.DrarobexWebActivity;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountManager;
import unnamed.ApiUrls;
import unnamed.AppHelper;
import unnamed.BaseHttpRequest;
import unnamed.HttpRequest;
import unnamed.HelpDialog;
import unnamed.LoadingDialogs;
import unnamed.StringUtils;
import unnamed.Strings;

public class DrarobexChargeActivity extends BaseActivity {

    /**
     * Shows the limited-price line for the selected card; updateItemSelection shows or hides it
     * and rewrites it on every selection.
     */
    public TextView beforePriceText;

    public TextView timeText;

    public TextView totalPriceText;

    /**
     * Card currently styled as selected; only updateItemSelection assigns it, when called with
     * selected true, and selectChargeItem deselects it before selecting another card.
     */
    public ViewGroup selectedItem;

    /**
     * Starts as the charge_wxpay_group row, which matches the initial payType of 1, so the first
     * switch in selectPayMethod has a row to uncheck.
     */
    public View selectedPayGroup;

    /**
     * Plan code sent with the order, not a month count: updateItemSelection sets 12, 13, 14 and 15
     * for the general month, quarter, year and two-year cards and 22 to 25 for the matching super
     * cards. onChargeClick treats any value below 20 as a general plan. The initial 24 is replaced
     * with 25 in onCreate when the super two-year card is set up as selected.
     */
    public int selectedMonthCount = 24;

    /**
     * Payment method code sent with the order: selectPayMethod sets 1 to 4 for the wxpay, alipay,
     * usdt and googlepay rows.
     */
    public int payType = 1;

    /**
     * Created only while VIP is active; onDestroy cancels it and clears it.
     */
    public CountDownTimer limitedTimer;

    public TextView limitedText;

    public View superVipText;

    /**
     * Whole-number plan prices, shown on the cards and in totalPriceText; each super field prices
     * the super card of the same length, and the static getters below read them.
     */
    public static int monthPrice = 25;

    public static int superMonthPrice = 35;

    public static int quarterPrice = 65;

    public static int superQuarterPrice = 85;

    public static int yearPrice = 230;

    public static int superYearPrice = 320;

    public static int twoYearPrice = 400;

    public static int superTwoYearPrice = 550;

    // Per-day price at the monthly rate, used as the base for the discount shown on each item
    public double superRatio = 1.1666666666666667;

    /**
     * General-tier counterpart of superRatio: 0.8333… equals monthPrice 25 over 30 days, just as
     * 1.1666… equals superMonthPrice 35 over 30.
     */
    public double normalRatio = 0.8333333333333334;

    /**
     * Static getters called both from onCreate and from the countdown's onFinish.
     */
    public static int getMonthPrice() {
        return monthPrice;
    }

    public static int getSuperMonthPrice() {
        return superMonthPrice;
    }

    public static int getQuarterPrice() {
        return quarterPrice;
    }

    public static int getSuperQuarterPrice() {
        return superQuarterPrice;
    }

    public static int getYearPrice() {
        return yearPrice;
    }

    public static int getSuperYearPrice() {
        return superYearPrice;
    }

    public static int getTwoYearPrice() {
        return twoYearPrice;
    }

    public static int getSuperTwoYearPrice() {
        return superTwoYearPrice;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);

        beforePriceText = findViewById(R.id.charge_activity_before_price);
        timeText = findViewById(R.id.charge_activity_time);
        totalPriceText = findViewById(R.id.charge_activity_total_price);
        selectedPayGroup = findViewById(R.id.charge_wxpay_group);
        limitedText = findViewById(R.id.charge_limited);
        superVipText = findViewById(R.id.charge_super_vip_text);

        // The top banner opens the invite-friend screen.
        findViewById(R.id.charge_activity_top_view).setOnClickListener(v -> openInviteFriend(v));

        // All four payment rows share one handler, which tells them apart by view id.
        findViewById(R.id.charge_wxpay_group).setOnClickListener(this::selectPayMethod);
        findViewById(R.id.charge_alipay_group).setOnClickListener(this::selectPayMethod);
        findViewById(R.id.charge_usdt_group).setOnClickListener(this::selectPayMethod);
        findViewById(R.id.charge_googlepay_group).setOnClickListener(this::selectPayMethod);

        // One listener instance is shared by every card, both here and in the countdown's
        // re-setup.
        View.OnClickListener itemClickListener = this::selectChargeItem;

        // Without active VIP no countdown runs: the limited-time label is removed and the super
        // VIP label gets a 15 dp top margin instead.
        if (!AccountManager.getInstance().isVipActive()) {
            limitedText.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) superVipText.getLayoutParams();
            layoutParams.topMargin = StringUtils.dp(15);
            superVipText.setLayoutParams(layoutParams);
        } else {
            // Counts down the remaining VIP time with a tick every 500 ms, rewriting limitedText
            // on each tick.
            limitedTimer = new CountDownTimer(AccountManager.getInstance().getVipRemaining(), 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Splits the remaining milliseconds into hours, minutes and seconds; 3,725,000
                    // ms gives 1 h, 2 min and 5 s. Hours are not wrapped at 24, so a remainder of
                    // several days shows as a large hour count.
                    long hours = millisUntilFinished / (60L * 60L * 1000L);
                    long minute = (millisUntilFinished % (60L * 60L * 1000L)) / (60L * 1000L);
                    long seconds = (millisUntilFinished % (60L * 1000L)) / 1000L;
                    // The label is the limited_time string followed by the hours, then the minutes
                    // and seconds, joined with decoded separators and formats.
                    StringBuilder builder = new StringBuilder(getString(R.string.limited_time));
                    builder.append(hours).append(Strings.decode("", "")).append(String.format(Strings.decode("", ""), minute))
                            .append(Strings.decode("", ""))
                            .append(String.format(Strings.decode("", ""), seconds));
                    getLimitedText(DrarobexChargeActivity.this).setText(builder.toString());
                }

                @Override
                public void onFinish() {
                    // On expiry this applies the same layout change as the inactive branch. It
                    // then rebuilds all eight cards with the same arguments as onCreate, so hints
                    // and discounts are recomputed from the current isVipActive state. The super
                    // two-year card becomes selected again, replacing whatever card was chosen.
                    getLimitedText(DrarobexChargeActivity.this).setVisibility(View.GONE);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getSuperVipText(
                            DrarobexChargeActivity.this).getLayoutParams();
                    layoutParams.topMargin = StringUtils.dp(15);
                    getSuperVipText(DrarobexChargeActivity.this).setLayoutParams(layoutParams);

                    bindChargeItem(DrarobexChargeActivity.this, findViewById(R.id.charge_item_super_month), false,
                            R.string.charge_item_month_title, getSuperMonthPrice(), itemClickListener);
                    bindChargeItem(DrarobexChargeActivity.this, findViewById(R.id.charge_item_month), false,
                            R.string.charge_item_month_title, getMonthPrice(), itemClickListener);
                    bindChargeItem(DrarobexChargeActivity.this, findViewById(R.id.charge_item_super_quarter), false,
                            R.string.charge_item_quarter_title, getSuperQuarterPrice(), itemClickListener);
                    bindChargeItem(DrarobexChargeActivity.this, findViewById(R.id.charge_item_quarter), false,
                            R.string.charge_item_quarter_title, getQuarterPrice(), itemClickListener);
                    bindChargeItem(DrarobexChargeActivity.this, findViewById(R.id.charge_item_super_year), false,
                            R.string.charge_item_year_title, getSuperYearPrice(), itemClickListener);
                    bindChargeItem(DrarobexChargeActivity.this, findViewById(R.id.charge_item_year), false,
                            R.string.charge_item_year_title, getYearPrice(), itemClickListener);
                    bindChargeItem(DrarobexChargeActivity.this, findViewById(R.id.charge_item_super_two_year), true,
                            R.string.charge_item_two_year_title, getSuperTwoYearPrice(), itemClickListener);
                    bindChargeItem(DrarobexChargeActivity.this, findViewById(R.id.charge_item_two_year), false,
                            R.string.charge_item_two_year_title, getTwoYearPrice(), itemClickListener);
                }
            }.start();
        }

        // Builds each card once, and only the super two-year card is passed as selected. That call
        // sets selectedItem, selectedMonthCount 25 and the total before any tap, which
        // selectChargeItem relies on because it deselects selectedItem first.
        setupChargeItem(findViewById(R.id.charge_item_super_month), false, R.string.charge_item_month_title,
                getSuperMonthPrice(), itemClickListener);
        setupChargeItem(findViewById(R.id.charge_item_month), false, R.string.charge_item_month_title,
                getMonthPrice(), itemClickListener);
        setupChargeItem(findViewById(R.id.charge_item_super_quarter), false, R.string.charge_item_quarter_title,
                getSuperQuarterPrice(), itemClickListener);
        setupChargeItem(findViewById(R.id.charge_item_quarter), false, R.string.charge_item_quarter_title,
                getQuarterPrice(), itemClickListener);
        setupChargeItem(findViewById(R.id.charge_item_super_year), false, R.string.charge_item_year_title,
                getSuperYearPrice(), itemClickListener);
        setupChargeItem(findViewById(R.id.charge_item_year), false, R.string.charge_item_year_title, getYearPrice(),
                itemClickListener);
        setupChargeItem(findViewById(R.id.charge_item_super_two_year), true, R.string.charge_item_two_year_title,
                getSuperTwoYearPrice(), itemClickListener);
        setupChargeItem(findViewById(R.id.charge_item_two_year), false, R.string.charge_item_two_year_title,
                getTwoYearPrice(), itemClickListener);

        hideFreeItems();

        // The main buy button.
        findViewById(R.id.charge_activity_charge).setOnClickListener(this::onChargeClick);

    }

    /**
     * Fills one plan card and wires its tap. It shows the title and price, picks the plan length
     * in days (normalTime) and the tier from the card id, and sets the limited-price hint. It then
     * writes the per-day price and a discount measured against the monthly rate, and finally
     * applies selected or deselected styling. Ids not listed keep normalTime 7 and the super tier.
     */
    public final void setupChargeItem(ViewGroup chargeGroup, boolean selected, int title, int price,
            View.OnClickListener listener) {
        TextView chargeItemTitle = chargeGroup.findViewById(R.id.charge_item_title);
        TextView chargeItemHit = chargeGroup.findViewById(R.id.charge_item_hit);
        TextView chargeItemPrice = chargeGroup.findViewById(R.id.charge_item_price);
        TextView chargeItemOff = chargeGroup.findViewById(R.id.charge_item_active);
        TextView chargeItemPriceHit = chargeGroup.findViewById(R.id.charge_item_description);

        chargeItemTitle.setText(title);
        chargeItemPrice.setText(String.valueOf(price));
        int id = chargeGroup.getId();
        // Plan length in days, used for both the per-day price and the discount; the general
        // two-year card uses 360 * 2 + 90 = 810 and the super two-year card uses 900.
        int normalTime = 7;
        boolean superFlag = true;
        switch (id) {
            case R.id.charge_item_month:
                setLimitedHit(chargeItemHit, 7);
                normalTime = 30;
                superFlag = false;
                break;
            case R.id.charge_item_super_month:
                setLimitedHit(chargeItemHit, 7);
                normalTime = 30;
                superFlag = true;
                break;
            case R.id.charge_item_two_year:
                setLimitedHit(chargeItemHit, 90);
                normalTime = 360 * 2 + 90;
                superFlag = false;
                break;
            case R.id.charge_item_super_two_year:
                // Unlike the other cards, the super year and super two-year cards do not hide
                // their hint when VIP is inactive; they show a fixed plan hint, and only the VIP
                // branch sets visibility.
                if (AccountManager.getInstance().isVipActive()) {
                    chargeItemHit.setVisibility(View.VISIBLE);
                    chargeItemHit.setText(String.format(getString(R.string.limited_price), 90));
                } else {
                    chargeItemHit.setText(R.string.two_year_hit);
                }
                normalTime = 900;
                superFlag = true;
                break;
            case R.id.charge_item_year:
                setLimitedHit(chargeItemHit, 30);
                normalTime = 360;
                superFlag = false;
                break;
            case R.id.charge_item_super_year:
                if (AccountManager.getInstance().isVipActive()) {
                    chargeItemHit.setVisibility(View.VISIBLE);
                    chargeItemHit.setText(String.format(getString(R.string.limited_price), 30));
                } else {
                    chargeItemHit.setText(R.string.year_hit);
                }
                normalTime = 360;
                superFlag = true;
                break;
            case R.id.charge_item_quarter:
                setLimitedHit(chargeItemHit, 15);
                normalTime = 90;
                superFlag = false;
                break;
            case R.id.charge_item_super_quarter:
                setLimitedHit(chargeItemHit, 15);
                normalTime = 90;
                superFlag = true;
                break;
        }
        // Price of the same length at the monthly rate: the general year card gives 360 × 0.8333 ≈
        // 300, and the super two-year card gives 900 × 1.1667 ≈ 1050.
        double fullPrice = normalTime * (superFlag ? superRatio : normalRatio);
        // Per-day price hint, the price divided by days (230 / 360 ≈ 0.64 for the general year
        // card), formatted with a decoded pattern.
        chargeItemPriceHit.setText(String.format(Strings.decode("", ""), price / (double) normalTime) + getString(R.string.charge_price_hit));
        // Only plans longer than 30 days get a discount badge. The month cards make the badge
        // INVISIBLE, which still keeps its space in the layout.
        if (normalTime > 30) {
            chargeItemOff.setBackgroundResource(R.drawable.charge_item_off_background_not_select);
            // The badge has two forms. For special languages it formats price × 10 / fullPrice,
            // which is 2300 / 300 ≈ 7.67 for the general year card. Otherwise it shows the percent
            // off, truncated to int: general year (300 − 230) × 100 / 300 = 23, super two-year
            // (1050 − 550) × 100 / 1050 = 47.
            if (StringUtils.isSpecialLanguage()) {
                chargeItemOff.setText(String.format(Strings.decode("", ""), price * 10 / fullPrice) + getString(R.string.charge_off));
            } else {
                chargeItemOff.setText((int) ((fullPrice - price) * 100 / fullPrice) + Strings.decode("", "") + getString(R.string.charge_off));
            }
        } else {
            chargeItemOff.setVisibility(View.INVISIBLE);
        }
        // Runs after the badge background is set, so the selection styling overrides it on the
        // same charge_item_active view.
        updateItemSelection(chargeGroup, selected);
        // A null listener leaves the card's existing click listener in place.
        if (listener != null) {
            chargeGroup.setOnClickListener(listener);
        }
    }

    /**
     * Shows the limited_price hint with the given number while VIP is active; otherwise it hides
     * the hint but keeps its layout space.
     */
    public final void setLimitedHit(TextView view, int time) {
        if (AccountManager.getInstance().isVipActive()) {
            view.setVisibility(View.VISIBLE);
            view.setText(String.format(getString(R.string.limited_price), time));
        } else {
            view.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Applies selected or deselected styling to one card. Selecting also records the card as
     * selectedItem, sets selectedMonthCount and the total from its id, and fills timeText and
     * beforePriceText. Deselecting only restores the backgrounds and text color and leaves those
     * shared fields for the next selection to overwrite.
     */
    public final void updateItemSelection(ViewGroup group, boolean selected) {
        // The tier defaults to super; only the general-card cases clear it, which picks the
        // general background and badge style.
        boolean superFlag = true;
        int id = group.getId();
        int totalPrice = 0;
        View itemGroup = group.findViewById(R.id.charge_item_group);
        TextView activeText = group.findViewById(R.id.charge_item_active);
        if (selected) {
            switch (id) {
                case R.id.charge_item_month:
                    selectedMonthCount = 12;
                    totalPrice = getMonthPrice();
                    timeText.setText(getString(R.string.month_time) + " " + getString(R.string.general_vip));
                    superFlag = false;
                    if (AccountManager.getInstance().isVipActive()) {
                        beforePriceText.setVisibility(View.VISIBLE);
                        beforePriceText.setText(String.format(getString(R.string.limited_price) + getString(R.string.general_vip), 7));
                    } else {
                        beforePriceText.setVisibility(View.GONE);
                    }
                    break;
                case R.id.charge_item_super_month:
                    selectedMonthCount = 22;
                    totalPrice = getSuperMonthPrice();
                    timeText.setText(getString(R.string.month_time) + " " + getString(R.string.super_vip));
                    if (AccountManager.getInstance().isVipActive()) {
                        beforePriceText.setVisibility(View.VISIBLE);
                        beforePriceText.setText(String.format(getString(R.string.limited_price) + getString(R.string.super_vip), 7));
                    } else {
                        beforePriceText.setVisibility(View.GONE);
                    }
                    break;
                case R.id.charge_item_quarter:
                    selectedMonthCount = 13;
                    totalPrice = getQuarterPrice();
                    timeText.setText(getString(R.string.quarter_time) + " " + getString(R.string.general_vip));
                    superFlag = false;
                    if (AccountManager.getInstance().isVipActive()) {
                        beforePriceText.setVisibility(View.VISIBLE);
                        beforePriceText.setText(String.format(getString(R.string.limited_price) + getString(R.string.general_vip), 15));
                    } else {
                        beforePriceText.setVisibility(View.GONE);
                    }
                    break;
                case R.id.charge_item_super_quarter:
                    selectedMonthCount = 23;
                    totalPrice = getSuperQuarterPrice();
                    timeText.setText(getString(R.string.quarter_time) + " " + getString(R.string.super_vip));
                    beforePriceText.setVisibility(View.VISIBLE);
                    if (AccountManager.getInstance().isVipActive()) {
                        beforePriceText.setVisibility(View.VISIBLE);
                        beforePriceText.setText(String.format(getString(R.string.limited_price) + getString(R.string.super_vip), 15));
                    } else {
                        beforePriceText.setVisibility(View.GONE);
                    }
                    break;
                case R.id.charge_item_year:
                    selectedMonthCount = 14;
                    totalPrice = getYearPrice();
                    timeText.setText(getString(R.string.year_time) + " " + getString(R.string.general_vip));
                    superFlag = false;
                    if (AccountManager.getInstance().isVipActive()) {
                        beforePriceText.setVisibility(View.VISIBLE);
                        beforePriceText.setText(String.format(getString(R.string.limited_price) + getString(R.string.general_vip), 30));
                    } else {
                        beforePriceText.setVisibility(View.GONE);
                    }
                    break;
                case R.id.charge_item_super_year:
                    selectedMonthCount = 24;
                    totalPrice = getSuperYearPrice();
                    timeText.setText(getString(R.string.year_time) + " " + getString(R.string.super_vip));
                    beforePriceText.setVisibility(View.VISIBLE);
                    if (AccountManager.getInstance().isVipActive()) {
                        beforePriceText.setText(String.format(getString(R.string.limited_price) + getString(R.string.super_vip), 90));
                    } else {
                        beforePriceText.setText(getString(R.string.year_hit) + " " + getString(R.string.super_vip));
                    }
                    break;
                case R.id.charge_item_two_year:
                    selectedMonthCount = 15;
                    totalPrice = getTwoYearPrice();
                    timeText.setText(getString(R.string.two_year_time) + " " + getString(R.string.general_vip));
                    superFlag = false;
                    if (AccountManager.getInstance().isVipActive()) {
                        beforePriceText.setVisibility(View.VISIBLE);
                        beforePriceText.setText(String.format(getString(R.string.limited_price) + getString(R.string.general_vip), 90));
                    } else {
                        beforePriceText.setVisibility(View.GONE);
                    }
                    break;
                case R.id.charge_item_super_two_year:
                    selectedMonthCount = 25;
                    totalPrice = getSuperTwoYearPrice();
                    timeText.setText(getString(R.string.two_year_time) + " " + getString(R.string.super_vip));
                    beforePriceText.setVisibility(View.VISIBLE);
                    if (AccountManager.getInstance().isVipActive()) {
                        beforePriceText.setText(String.format(getString(R.string.limited_price) + getString(R.string.super_vip), 90));
                    } else {
                        beforePriceText.setText(getString(R.string.two_year_hit) + " " + getString(R.string.super_vip));
                    }
                    break;
                // Fallback for ids not listed: plan code 24 and a total of 390, with timeText and
                // beforePriceText left as they were.
                default:
                    selectedMonthCount = 24;
                    totalPrice = 390;
                    break;
            }
            selectedItem = group;
            if (superFlag) {
                itemGroup.setBackgroundResource(R.drawable.rounded_rectangle_10r_f6);
                activeText.setBackgroundResource(R.drawable.charge_item_off_background_svip);
            } else {
                itemGroup.setBackgroundResource(R.drawable.rounded_rectangle_10r_7d);
                activeText.setBackgroundResource(R.drawable.charge_item_off_background);
            }
            // The total is the card's whole-number price, for example 550 for the super two-year
            // card.
            totalPriceText.setText(String.valueOf(totalPrice));
            activeText.setTextColor(AppHelper.getColor(R.color.white_color));
        } else {
            itemGroup.setBackgroundResource(R.drawable.charge_item_price_background);
            activeText.setTextColor(AppHelper.getColor(R.color.black_color));
            activeText.setBackgroundResource(R.drawable.charge_item_off_background_not_select);
        }
    }

    /**
     * Tapping the card that is already selected does nothing. Otherwise the old card is deselected
     * first and the new one selected, which replaces selectedItem, selectedMonthCount and the
     * total.
     */
    public final void selectChargeItem(View view) {
        if (selectedItem != view) {
            updateItemSelection(selectedItem, false);
            updateItemSelection((ViewGroup) view, true);
        }
    }

    /**
     * Moves the check mark from the previous row to the tapped one and records the row's payType;
     * an unknown id keeps the old payType but still moves the check mark.
     */
    private void selectPayMethod(View view) {
        if (selectedPayGroup != view) {
            switch (view.getId()) {
                case R.id.charge_wxpay_group:
                    payType = 1;
                    break;
                case R.id.charge_alipay_group:
                    payType = 2;
                    break;
                case R.id.charge_usdt_group:
                    payType = 3;
                    break;
                case R.id.charge_googlepay_group:
                    payType = 4;
                    break;
                default:
                    break;
            }
            view.findViewById(R.id.charge_check).setBackgroundResource(R.drawable.charge_checked);
            selectedPayGroup.findViewById(R.id.charge_check).setBackgroundResource(R.drawable.charge_not_check);
            selectedPayGroup = view;
        }
    }

    public final void onChargeClick(View v) {
        // Shows an explanatory dialog instead of ordering when the token is valid, the account
        // type is 2 and a general plan (code below 20) is selected; every other case goes straight
        // to createOrder with the current payType.
        if ((AccountManager.getInstance().isTokenValid() && AccountManager.getInstance().getAccountType() == 2) && selectedMonthCount < 20) {
            HelpDialog helpDialog = HelpDialog.create(this);
            helpDialog.setTitle(R.string.invite_code_tip);
            helpDialog.setMessage(R.string.charge_vip_wrong_content);
            helpDialog.setPositiveText(AppHelper.getString(R.string.app_make_sure));
            helpDialog.setOnPositiveButtonClickListener(view -> dismissDialog(helpDialog, view));
            helpDialog.show();
        } else {
            createOrder(payType);
        }
    }

    /**
     * Static helpers used as lambda targets; their second parameter is ignored.
     */
    public static void dismissDialog(HelpDialog dialog, View v) {
        dialog.dismiss();
    }

    public static void cancelRequest(HttpRequest request, DialogInterface dialog) {
        request.cancel();
    }

    /**
     * Shows a loading dialog whose callback cancels this request, then signs and posts two
     * parameters, the plan code and the payment type under decoded keys, to ApiUrls.getUserUrl();
     * onOrderResult receives the reply.
     */
    public final void createOrder(int payType) {
        HttpRequest request = new HttpRequest();
        LoadingDialogs.show(this, getText(R.string.string_loading), dialog -> cancelRequest(request, dialog));
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put(Strings.decode("", ""), String.valueOf(selectedMonthCount));
        params.put(Strings.decode("", ""), String.valueOf(payType));
        request.setListener((r, code, result) -> onOrderResult(r, code, result)).post(ApiUrls.getUserUrl(),
                ApiUrls.signParams(params));
    }

    /**
     * Handles the order reply by status code: 0 dismisses the loading dialog and shows the failure
     * toast, 5 parses the body as JSON, and any other code is ignored.
     */
    public final void onOrderResult(BaseHttpRequest request, int code, Object result) {
        switch (code) {
            case 0:
                LoadingDialogs.dismiss();
                StringUtils.showToast(R.string.charge_activity_buy_fail);
                break;
            case 5:
                try {
                    JSONObject object = new JSONObject((String) result);
                    // Success requires a decoded-key field equal to 1; a missing field reads as -1
                    // and takes the failure path.
                    if (object.optInt(Strings.decode("", ""), -1) == 1) {
                        String url = object.optString(Strings.decode("", ""));
                        // The payment URL opens through StringUtils.openUri on special
                        // manufacturers and in DrarobexWebActivity otherwise. The loading dialog
                        // stays up on this path until onResume dismisses it on return.
                        if (StringUtils.isSpecialManufacturer()) {
                            StringUtils.openUri(url);
                        } else {
                            startActivityWithAnim(new Intent(this, DrarobexWebActivity.class).setData(Uri.parse(url)));
                        }
                        // After a successful order, sets AppHelper.serviceRunning and resets its
                        // retry counter to zero.
                        AppHelper.serviceRunning = true;
                        AppHelper.retryCounter.set(0);
                    } else {
                        LoadingDialogs.dismiss();
                        StringUtils.showToast(R.string.charge_activity_buy_fail);
                    }
                } catch (
                        JSONException e
                ) {
                    // A body that fails to parse only prints the stack trace, and the loading
                    // dialog stays until onResume.
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

    }

    private void openInviteFriend(View view) {
        startActivity(new Intent(this, DrarobexInviteFriendActivity.class));
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks and the onFinish re-setup once the activity is gone; the
        // null check covers the inactive-VIP case, where no timer was created.
        if (limitedTimer != null) {
            limitedTimer.cancel();
            limitedTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes any loading dialog left from createOrder, for example on returning from the
        // payment page.
        LoadingDialogs.dismiss();
    }

    /**
     * Hides the eleven charge_free views when push is not enabled; with push enabled they stay as
     * laid out.
     */
    public final void hideFreeItems() {
        if (!AccountManager.getInstance().isPushEnabled()) {
            findViewById(R.id.charge_free1).setVisibility(View.GONE);
            findViewById(R.id.charge_free2).setVisibility(View.GONE);
            findViewById(R.id.charge_free3).setVisibility(View.GONE);
            findViewById(R.id.charge_free4).setVisibility(View.GONE);
            findViewById(R.id.charge_free5).setVisibility(View.GONE);
            findViewById(R.id.charge_free6).setVisibility(View.GONE);
            findViewById(R.id.charge_free7).setVisibility(View.GONE);
            findViewById(R.id.charge_free8).setVisibility(View.GONE);
            findViewById(R.id.charge_free9).setVisibility(View.GONE);
            findViewById(R.id.charge_free10).setVisibility(View.GONE);
            findViewById(R.id.charge_free11).setVisibility(View.GONE);
        }
    }

    /**
     * Static accessors that let the anonymous countdown reach this activity's views and
     * setupChargeItem.
     */
    public static TextView getLimitedText(DrarobexChargeActivity activity) {
        return activity.limitedText;
    }

    public static View getSuperVipText(DrarobexChargeActivity activity) {
        return activity.superVipText;
    }

    public static void bindChargeItem(DrarobexChargeActivity activity, ViewGroup viewGroup, boolean selected, int title, int price, View.OnClickListener listener) {
        activity.setupChargeItem(viewGroup, selected, title, price, listener);
    }
}
