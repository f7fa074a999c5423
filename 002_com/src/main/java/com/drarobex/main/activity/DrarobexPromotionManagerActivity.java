/*
 * Shows a promotion earnings screen. It loads income totals and a paged list of referral records
 * from the server for a date range, renders them, and opens a withdrawal flow. requestData cancels
 * any running request, builds signed parameters and posts them. PromotionLoadCallback closes the
 * loading dialog and hands the JSON to PromotionResponseHandler, which writes totals and list
 * items straight into the activity's public fields. Both paths then call refreshUi on the UI
 * thread, where true means a full reload and false means a page append. The loading, loadFailed,
 * hasMore and queryEndTime fields are shared by the scroll listener and the callbacks to gate
 * paging.
 */
package com.drarobex.main.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;
import com.drarobex.main.adapter.PromotionListAdapter;
import com.drarobex.main.dataPickup.widget.DateScrollerDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import unnamed.HttpRequest;
import unnamed.ApiUrls;
import unnamed.AppHelper;
import unnamed.BaseHttpRequest;
import unnamed.HttpEventListener;
import unnamed.JsonCallback;
import unnamed.LoadingDialogs;
import unnamed.OnDateRangeSelectListener;
import unnamed.PickerType;
import unnamed.PromotionDetail;
import unnamed.Strings;
import unnamed.StringUtils;

/**
 * Its fields are public because the nested callback classes write server results into them
 * directly before refreshUi reads them back.
 */
public class DrarobexPromotionManagerActivity extends BaseActivity {

    //可提现余额
    public double balance;
    public Button withdrawButton;
    public TextView dataContentView;
    /**
     * Used only by formatDate, with an English locale so month or day names in the pattern do not
     * follow the device language.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat(Strings.decode("", ""), Locale.ENGLISH);
    /**
     * The default range starts at the value from StringUtils.getTodayStartMillis() and ends when
     * the activity object is created.
     */
    public long startTime = StringUtils.getTodayStartMillis();
    public long endTime = System.currentTimeMillis();
    //是否是默认时间区间
    public boolean isDefaultRange = true;
    //最后查询记录时间
    public long queryEndTime = endTime;
    //当前可提现金额
    public int currentIncome;
    //团队总收益
    public int totalMoney;
    //我的佣金收入
    public int headIncome;
    /**
     * Money fields hold integer amounts that are divided by 100.0 before formatting, so a value of
     * 12345 is shown from the double 123.45.
     */
    public int proxyMoney;
    //被注册数量
    public int registerNum;
    //提现门槛金额
    public int withdrawThreshold = 20000;
    public TextView currentIncomeView;
    public TextView totalMoneyView;
    public TextView proxyMoneyView;
    public TextView registerNumView;
    public TextView headIncomeView;
    public TextView balanceHitView;
    public TextView directIncomeView;
    public TextView proxyIncomeView;
    public TextView rewardsIncomeView;
    /**
     * These three amounts are the parts shown under the head income. They are refreshed only on
     * full reloads.
     */
    public int proxyIncome;
    public int directIncome;
    public int rewardsIncome;
    //请求记录记录集合
    public ArrayList promotionList;
    public RecyclerView recyclerView;
    public TextView noDetailView;
    //是否还有更多数据
    public boolean hasMore = false;
    //是否正在加载
    public boolean loading = false;
    //加载是否失败
    public boolean loadFailed = false;
    /**
     * Holds the single in-flight request so that a new requestData call can cancel the previous
     * one.
     */
    public HttpRequest loadTask;
    //每种提现方式对应的标识
    public int payMethodFlags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_manager);
        LoopTitleBar header = findViewById(R.id.promotion_manager_tile);
        // The title bar's right button opens the withdrawal history screen.
        header.setRightButton(0, R.string.withdraw_history, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DrarobexPromotionManagerActivity.this, DrarobexWithdrawHistoryActivity.class));
            }
        });
        withdrawButton = findViewById(R.id.promotion_withdraw_button);
        dataContentView = findViewById(R.id.promotion_data_content);
        currentIncomeView = findViewById(R.id.current_income);
        balanceHitView = findViewById(R.id.promotion_balance_hit);
        totalMoneyView = findViewById(R.id.promotion_total_money);
        proxyMoneyView = findViewById(R.id.promotion_proxy_money);
        registerNumView = findViewById(R.id.promotion_register_num);
        headIncomeView = findViewById(R.id.promotion_head_income);
        directIncomeView = findViewById(R.id.promotion_head_direct_income);
        proxyIncomeView = findViewById(R.id.promotion_head_proxy_income);
        rewardsIncomeView = findViewById(R.id.promotion_head_reward_income);
        String promDesc = getString(R.string.get_income_hit);
        // This is a placeholder hint that uses the default threshold of 20000 / 100. refreshUi
        // rewrites it with the server threshold after the first full load.
        balanceHitView.setText(String.format(promDesc, 200d));
        // One listener serves all four clickable areas and dispatches on the view id.
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.quick_week_group: {
                        isDefaultRange = false;
                        //6天前的时间与当前时间构成时间差
                        long newStartTime = StringUtils.getTodayStartMillis() - 518400000L;
                        long newEndTime = System.currentTimeMillis();
                        // The request uses the local values directly. setDateRange then stores
                        // them, so later page and retry requests use the new range.
                        requestData(true, newStartTime, newEndTime);
                        setDateRange(newStartTime, newEndTime);
                        break;
                    }
                    case R.id.quick_month_group: {
                        isDefaultRange = false;
                        //30天前的时间与当前时间构成时间差
                        long newStartTime = StringUtils.getTodayStartMillis() - 2592000000L;
                        long newEndTime = System.currentTimeMillis();
                        requestData(true, newStartTime, newEndTime);
                        setDateRange(newStartTime, newEndTime);
                        break;
                    }
                    case R.id.promotion_data_select_group: {
                        // The picker bounds use 365-day years without leap days. It opens
                        // preselected on the current range and reports the choice to
                        // dateSelectListener.
                        DateScrollerDialog selectDialog = (new DateScrollerDialog.Builder())
                                .setType(PickerType.DATE)
                                //选择日期的最小范围为当前时间的100年前
                                .setMinMillis(System.currentTimeMillis() - (365L * 24 * 60 * 60 * 1000) * 100)
                                //选择日期的最大范围为当前时间的100年后
                                .setMaxMillis(System.currentTimeMillis() + (365L * 24 * 60 * 60 * 1000) * 100)
                                .setRange(startTime, endTime)
                                .setCallback(dateSelectListener)

                                .build();

                        // The isAdded check keeps a second tap from showing the same dialog
                        // fragment again while it is already attached.
                        if (selectDialog != null && !selectDialog.isAdded()) {
                            selectDialog.show(getSupportFragmentManager(), Strings.decode("", ""));
                        }
                        break;
                    }
                    case R.id.promotion_withdraw_button: {
                        // Builds a dialog listing the withdrawal methods the server enabled
                        // through payMethodFlags.
                        final Dialog accountSelectDialog = new Dialog(DrarobexPromotionManagerActivity.this, R.style.dialog_default);

                        View dialogView = LayoutInflater.from(DrarobexPromotionManagerActivity.this)
                                .inflate(R.layout.select_account_dialog_layout, null);

                        dialogView.findViewById(R.id.select_method_close).setOnClickListener(view2 -> accountSelectDialog.dismiss());
                        ((TextView) dialogView.findViewById(R.id.select_account_title)).setText(R.string.select_method);

                        // Bit 0 of the flags enables the first method. For example, flags 3 show
                        // both rows, while flags 2 hide this one. The extras pass method 1,
                        // currentIncome and balance. Request code 1 is what onActivityResult
                        // checks.
                        if ((payMethodFlags & 1) == 1) {
                            ((TextView) dialogView.findViewById(R.id.first_pay_title)).setText(R.string.usdt_method);
                            ((TextView) dialogView.findViewById(R.id.first_pay_title_hit)).setText(R.string.usdt_method_hit);
                            ((ImageView) dialogView.findViewById(R.id.first_pay)).setImageResource(R.drawable.usdt_method_icon);
                            dialogView.findViewById(R.id.first_pay_group).setOnClickListener(view2 -> {
                                startActivityForResult(new Intent(DrarobexPromotionManagerActivity.this, DrarobexGetIncomeActivity.class)
                                        .putExtra(Strings.decode("", ""), 1)
                                        .putExtra(Strings.decode("", ""), currentIncome)
                                        .putExtra(Strings.decode("", ""), balance), 1);
                                accountSelectDialog.dismiss();
                            });
                        } else {
                            dialogView.findViewById(R.id.first_pay_group).setVisibility(View.GONE);
                        }


                        // Bit 1 enables the second method. It sends method 2 and currentIncome but
                        // no balance, with the same request code 1.
                        if ((payMethodFlags & 2) == 2) {
                            ((ImageView) dialogView.findViewById(R.id.second_pay)).setImageResource(R.drawable.alipay_method_icon);
                            ((TextView) dialogView.findViewById(R.id.second_pay_title)).setText(R.string.alipay_method);
                            ((TextView) dialogView.findViewById(R.id.second_pay_title_hit)).setText(R.string.alipay_method_hit);
                            dialogView.findViewById(R.id.second_pay_group).setOnClickListener(view2 -> {
                                startActivityForResult(new Intent(DrarobexPromotionManagerActivity.this, DrarobexGetIncomeActivity.class)
                                        //支付宝
                                        .putExtra(Strings.decode("", ""), 2)
                                        .putExtra(Strings.decode("", ""), currentIncome), 1);
                                accountSelectDialog.dismiss();
                            });
                        } else {
                            dialogView.findViewById(R.id.second_pay_group).setVisibility(View.GONE);
                        }

                        // The third method row is hidden regardless of the flags.
                        dialogView.findViewById(R.id.third_pay_group).setVisibility(View.GONE);

                        accountSelectDialog.setContentView(dialogView);

                        // The layout params are read only after setContentView has attached the
                        // view to the dialog's window. The width is then forced to the full screen
                        // width, and the window is pinned to the bottom.
                        ViewGroup.LayoutParams layoutParams = dialogView.getLayoutParams();
                        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                        dialogView.setLayoutParams(layoutParams);
                        accountSelectDialog.getWindow().setGravity(Gravity.BOTTOM);
                        accountSelectDialog.show();
                        break;
                    }
                }
            }
        };
        findViewById(R.id.quick_week_group).setOnClickListener(clickListener);
        findViewById(R.id.quick_month_group).setOnClickListener(clickListener);
        findViewById(R.id.promotion_data_select_group).setOnClickListener(clickListener);
        withdrawButton.setOnClickListener(clickListener);

        noDetailView = findViewById(R.id.promotion_no_detail_view);

        // Until a range is picked, the range label shows the "all" text, which matches the default
        // range where no dates are sent.
        dataContentView.setText(R.string.app_all);

        recyclerView = findViewById(R.id.promotion_detail_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // This first render shows the field defaults, which are zero for the amounts, until the
        // first response arrives.
        currentIncomeView.setText(String.format(Strings.decode("", ""), currentIncome / 100.0));
        totalMoneyView.setText(String.format(Strings.decode("", ""), totalMoney / 100.0));
        proxyMoneyView.setText(String.format(Strings.decode("", ""), proxyMoney / 100.0));
        registerNumView.setText(String.valueOf(registerNum));
        headIncomeView.setText(String.format(getString(R.string.income_money), headIncome / 100.0));
        directIncomeView.setText(String.format(getString(R.string.derect_income_detail), directIncome / 100.0));
        proxyIncomeView.setText(String.format(getString(R.string.proxy_income_detail), proxyIncome / 100.0));
        rewardsIncomeView.setText(String.format(getString(R.string.rewards_income_detail), rewardsIncome / 100.0));
        //请求数据
        requestData(true, startTime, queryEndTime);

    }

    /**
     * Here setDateRange must run before requestData, because the request reads the startTime and
     * endTime fields that setDateRange has just written.
     */
    public OnDateRangeSelectListener dateSelectListener = new OnDateRangeSelectListener() {
        @Override
        public void onDateRangeSelect(final DateScrollerDialog dialog, long minTime, long maxTime) {
            isDefaultRange = false;
            setDateRange(minTime, maxTime);
            requestData(true, startTime, endTime);
        }

    };

    //设置日期区间
    public final void setDateRange(long minTime, long maxTime) {
        startTime = minTime;
        endTime = maxTime;
        queryEndTime = endTime;
        dataContentView.setText(formatDate(startTime) + " " + getString(R.string.to) + " " + formatDate(endTime));
    }


    /**
     * Formats an epoch-millisecond value with the shared dateFormat pattern.
     */
    public String formatDate(long times) {
        Date date = new Date(times);
        return dateFormat.format(date);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1) {
            //领取收益成功，刷新状态
            requestData(true, startTime, endTime);
        }
    }

    /**
     * Sets loading true and clears loadFailed before posting, so the scroll listener will not
     * start another page meanwhile. showLoading true means a full reload with a dialog and an
     * extra parameter. False means an appended page. Dates are sent only when a non-default range
     * was chosen. The parameters are signed by ApiUrls.signParams before posting.
     */
    public final void requestData(final boolean showLoading, long start, long end) {
        loading = true;
        loadFailed = false;
        if (loadTask != null) {
            loadTask.cancel();
        }
        Map params = new ArrayMap();
        if (showLoading) {
            params.put(Strings.decode("", ""), Strings.decode("", ""));
            LoadingDialogs.show(this, getText(R.string.string_loading), null);
        }
        if (!isDefaultRange) {
            //不是默认的日期区间，需要传日期
            params.put(Strings.decode("", ""), String.valueOf(start));
            params.put(Strings.decode("", ""), String.valueOf(end));
        }
        params.put(Strings.decode("", ""), Strings.decode("", ""));
        loadTask = new HttpRequest();
        loadTask.setListener(new PromotionLoadCallback(this, showLoading));
        loadTask.post(ApiUrls.getPromotionListUrl(), ApiUrls.signParams(params));
    }

    /**
     * Carries the activity and the showLoading mode so the response can be applied either as a
     * full reload or as a page append.
     */
    public class PromotionLoadCallback implements HttpEventListener {
        public final boolean showLoading;
        public final DrarobexPromotionManagerActivity activity;

        public PromotionLoadCallback(DrarobexPromotionManagerActivity activity, boolean showLoading) {
            this.showLoading = showLoading;
            this.activity = activity;
        }

        @Override
        public void onResponse(BaseHttpRequest task, int status, Object extra) {
            // Status 0 is treated as a failure and status 5 as a response with a string body.
            // Other status values are not handled here.
            switch (status) {
                case 0:
                    // On failure the flags are updated first. resetLoadingUi then refreshes with
                    // false, so the totals stay as they were and only the list area shows the
                    // error state.
                    activity.loading = false;
                    activity.loadFailed = true;
                    if (showLoading) {
                        LoadingDialogs.dismiss();
                    }
                    AppHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetLoadingUi();
                        }
                    });
                    break;
                case 5:
                    // For status 5, extra is cast to String as the raw response text.
                    String response = (String) extra;
                    if (showLoading) {
                        LoadingDialogs.dismiss();
                    }
                    // The raw text goes to StringUtils.parseJsonResponse together with a handler
                    // whose onError and onSuccess update the activity. The loading dialog has
                    // already been closed at this point.
                    StringUtils.parseJsonResponse(response, new PromotionResponseHandler(this));
                    break;
            }
        }

        public class PromotionResponseHandler implements JsonCallback {

            public final PromotionLoadCallback callback;

            public PromotionResponseHandler(PromotionLoadCallback promotionLoadCallback) {
                this.callback = promotionLoadCallback;
            }

            @Override
            public void onError(int code, String msg) {
                callback.activity.loading = false;
                callback.activity.loadFailed = true;
                AppHelper.runOnUiThread(callback::resetLoadingUi);
            }

            @Override
            public void onSuccess(JSONObject body) {
                // These summary values and the withdrawal threshold are overwritten on every
                // successful response, including page loads.
                callback.activity.currentIncome = body.optInt(Strings.decode("", ""));
                callback.activity.registerNum = body.optInt(Strings.decode("", ""));
                callback.activity.totalMoney = body.optInt(Strings.decode("", ""));
                callback.activity.proxyMoney = body.optInt(Strings.decode("", ""));
                callback.activity.withdrawThreshold = body.optInt(Strings.decode("", ""));

                // The income breakdown, method flags and balance are read only on full reloads.
                if (callback.showLoading) {
                    //刷新时需要更新的信息
                    callback.activity.headIncome = body.optInt(Strings.decode("", ""));
                    callback.activity.proxyIncome = body.optInt(Strings.decode("", ""));
                    callback.activity.directIncome = body.optInt(Strings.decode("", ""));
                    callback.activity.rewardsIncome = body.optInt(Strings.decode("", ""));
                    callback.activity.payMethodFlags = body.optInt(Strings.decode("", ""));
                    callback.activity.balance = body.optDouble(Strings.decode("", ""));
                }
                // The response's end time becomes the upper bound for the next page request.
                // hasMore decides whether scrolling or the load-more click may fetch again.
                callback.activity.queryEndTime = body.optLong(Strings.decode("", ""));
                callback.activity.hasMore = body.optBoolean(Strings.decode("", ""));

                // A full reload empties the list, or creates it on first use, so the new records
                // replace the old ones. A page load appends to the existing list.
                if (callback.showLoading) {
                    //清空之前的数据
                    if (callback.activity.promotionList != null) {
                        callback.activity.promotionList.clear();
                    } else {
                        callback.activity.promotionList = new ArrayList<PromotionDetail>();
                    }
                }
                JSONArray listDatas = body.optJSONArray(Strings.decode("", ""));
                // A missing or empty array leaves the list as it is. The list is also created here
                // if a page load arrives before any full reload has created it.
                if (listDatas != null && listDatas.length() > 0) {
                    for (int i = 0; i < listDatas.length(); i++) {
                        if (callback.activity.promotionList == null) {
                            callback.activity.promotionList = new ArrayList<PromotionDetail>();
                        }
                        // Each array entry is mapped field by field onto a new PromotionDetail and
                        // appended in server order.
                        JSONObject detail = listDatas.optJSONObject(i);
                        PromotionDetail promotionDetail = new PromotionDetail();
                        promotionDetail.userId = detail.optInt(Strings.decode("", ""));
                        promotionDetail.userName = detail.optString(Strings.decode("", ""));
                        promotionDetail.amount = detail.optInt(Strings.decode("", ""));
                        promotionDetail.income = detail.optInt(Strings.decode("", ""));
                        promotionDetail.reward = detail.optInt(Strings.decode("", ""));
                        promotionDetail.isAgent = detail.optBoolean(Strings.decode("", ""));
                        promotionDetail.remark = detail.optString(Strings.decode("", ""));
                        promotionDetail.level = detail.optInt(Strings.decode("", ""));
                        promotionDetail.time = detail.optLong(Strings.decode("", ""));
                        callback.activity.promotionList.add(promotionDetail);
                    }
                }
                // loading is cleared before the UI refresh is posted. After that, the scroll
                // listener may request the next page.
                callback.activity.loading = false;

                AppHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshUi(callback.showLoading);
                    }
                });

            }

            /**
             * Delegates to the static bridge with this handler's own activity reference.
             */
            public final void refreshUi(boolean showLoading) {
                refreshUiOf(callback.activity, showLoading);
            }

        }

        /**
         * Refreshes with false so that only the list or empty view reflects the failure and the
         * totals stay unchanged.
         */
        public final void resetLoadingUi() {
            refreshUiOf(activity, false);
        }

    }

    /**
     * A static bridge that lets the nested callbacks invoke the activity's instance refreshUi.
     */
    public static void refreshUiOf(DrarobexPromotionManagerActivity activity, boolean showLoading) {
        activity.refreshUi(showLoading);
    }

    /**
     * When flushButton is true, it rewrites every total, updates the withdraw button state and
     * forces a new adapter. When false, it only updates the list area and reuses the existing
     * adapter.
     */
    public final void refreshUi(boolean flushButton) {
        String contentString = Strings.decode("", "");
        String income = getString(R.string.income_money);
        if (flushButton) {
            currentIncomeView.setText(String.format(contentString, currentIncome / 100.0));
            totalMoneyView.setText(String.format(contentString, totalMoney / 100.0));
            proxyMoneyView.setText(String.format(contentString, proxyMoney / 100.0));
            registerNumView.setText(String.valueOf(registerNum));
            balanceHitView.setText(String.format(getString(R.string.get_income_hit), withdrawThreshold / 100.0));
            headIncomeView.setText(String.format(income, headIncome / 100.0));
            directIncomeView.setText(String.format(getString(R.string.derect_income_detail), directIncome / 100.0));
            proxyIncomeView.setText(String.format(getString(R.string.proxy_income_detail), proxyIncome / 100.0));
            rewardsIncomeView.setText(String.format(getString(R.string.rewards_income_detail), rewardsIncome / 100.0));

            // The button is enabled when the income reaches the threshold: 20000 against 20000
            // enables it, while 19999 disables it and greys the text.
            if (currentIncome >= withdrawThreshold) {
                withdrawButton.setEnabled(true);
                withdrawButton.setTextColor(AppHelper.getColor(R.color.white_color));
            } else {
                withdrawButton.setEnabled(false);
                withdrawButton.setTextColor(AppHelper.getColor(R.color.prom_hit));
            }
        }

        // A full reload discards the current adapter so a fresh one is built with the new list and
        // hasMore value. Page loads update the existing adapter in place.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (flushButton) {
            adapter = null;
        }
        // With no records, the message view replaces the list. After a failed load it shows the
        // error text and becomes a tap target that retries with a full reload.
        if (promotionList == null || promotionList.size() == 0) {
            noDetailView.setVisibility(View.VISIBLE);
            if (loadFailed) {
                noDetailView.setText(R.string.load_error);
                noDetailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRetryClick(view);
                    }
                });
            } else {
                noDetailView.setText(R.string.promotion_no_detail);
            }
            recyclerView.setVisibility(View.GONE);

        } else {
            noDetailView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (adapter == null) {
                PromotionListAdapter promotionListAdapter = new PromotionListAdapter(this, promotionList, hasMore, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onLoadMoreClick(view);
                    }
                });
                recyclerView.setAdapter(promotionListAdapter);
            } else {
                // The count is read before replaceItems, so the row that was last before this
                // update is the one re-bound afterwards. On failure the items are kept, and the
                // adapter is only switched from loading to error.
                PromotionListAdapter promotionListAdapter = (PromotionListAdapter) adapter;
                int count = adapter.getItemCount();
                if (loadFailed) {
                    promotionListAdapter.setLoading(false);
                    promotionListAdapter.setLoadError(true);
                } else {
                    promotionListAdapter.replaceItems(promotionList);
                    promotionListAdapter.setLoading(false);
                    promotionListAdapter.setLoadError(false);
                    promotionListAdapter.canLoadMore = hasMore;
                }
                promotionListAdapter.notifyItemChanged(count - 1);
            }

            // Clearing the old listeners first keeps exactly one scroll listener after each
            // refresh.
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager layoutManage = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int lastVisibleItemPosition = layoutManage.findLastVisibleItemPosition();
                    int itemCount = layoutManage.getItemCount();
                    //表示剩下两个item自动加载
                    if (itemCount - lastVisibleItemPosition < 2) {
                        // Paging starts only when no request is running, the server reported more
                        // data and the last load did not fail. It also needs a downward scroll and
                        // more than one item.
                        if (!loading && hasMore && !loadFailed) {
                            if (dy > 0 && itemCount > 1) {
                                //需要去请求新数据，显示底部的加载中的提示
                                PromotionListAdapter adapter = (PromotionListAdapter) recyclerView.getAdapter();
                                // The adapter is switched to its loading state before the request,
                                // so the bottom of the list shows progress until the response
                                // arrives.
                                adapter.setLoading(true);
                                requestData(false, startTime, queryEndTime);
                            }

                        }
                    }
                }
            });
        }
    }

    /**
     * Retry performs a full reload over the current start and the last query end time.
     */
    public final void onRetryClick(View view) {
        requestData(true, startTime, queryEndTime);
    }

    /**
     * Load-more requests the next page without the loading dialog, so the results are appended
     * rather than replacing the list.
     */
    public final void onLoadMoreClick(View view) {
        requestData(false, startTime, queryEndTime);
    }

}
