/*
 * Feeds a RecyclerView with promotion income records followed by an optional status footer row.
 * Rows before items.size() use view type 1 and PromotionItemHolder, and the one extra row uses
 * type 2 and PromotionItemFooterHolder. The owner drives the footer through setLoading,
 * setLoadError and canLoadMore, which getItemCount and the footer binding both read, and swaps the
 * data with replaceItems. Tapping a type 1 or 2 row passes a URL, built from the API host and the
 * record's link, to StringUtils.openUrlSimple.
 */
package com.drarobex.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.adapter.holder.PromotionItemFooterHolder;
import com.drarobex.main.adapter.holder.PromotionItemHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import unnamed.PromotionDetail;
import unnamed.ApiUrls;
import unnamed.Strings;
import unnamed.StringUtils;

public class PromotionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter's own copy of the records. The constructor and replaceItems copy into it, so
     * later edits to a caller's list do not show here.
     */
    public ArrayList<PromotionDetail> items = new ArrayList<>();
    public boolean loadError = false;
    public boolean loading = false;
    public boolean canLoadMore;
    public View.OnClickListener retryListener;
    public Context context;
    /**
     * Formats each record's time in onBindViewHolder, using a pattern obtained from
     * Strings.decode.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat(Strings.decode("", ""));

    /**
     * context must be an Activity because openLink casts it. canLoadMore decides whether the
     * footer row can ever be left out.
     */
    public PromotionListAdapter(Context context, ArrayList<PromotionDetail> items, boolean canLoadMore, View.OnClickListener retryListener) {
        this.context = context;
        this.items.addAll(items);
        this.canLoadMore = canLoadMore;
        this.retryListener = retryListener;
    }
    public void setLoading(boolean loading) {
        this.loading = loading;
    }
    public void setLoadError(boolean loadError) {
        this.loadError = loadError;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is an income row and any other value is the footer, matching getItemViewType.
        if (viewType == 1) {
            return new PromotionItemHolder(LayoutInflater.from(context).inflate(R.layout.promotion_detail_item_layout, parent, false));
        } else {
            return new PromotionItemFooterHolder(LayoutInflater.from(context).inflate(R.layout.promotion_detail_item_footer_layout, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PromotionItemHolder) {
            PromotionItemHolder promotionItemHolder = (PromotionItemHolder) holder;
            PromotionDetail promotion = items.get(position);
            // The type picks the icon and label: 1 is direct income, 2 is proxy income and 3 is
            // reward income. Other types set neither.
            if (promotion.type == 1) {
                promotionItemHolder.icon.setImageResource(R.drawable.invite_income_icon);
                promotionItemHolder.typeText.setText(R.string.diret_income);
            } else if (promotion.type == 2) {
                promotionItemHolder.icon.setImageResource(R.drawable.invite_income_icon2);
                promotionItemHolder.typeText.setText(R.string.proxy_income);
            } else if (promotion.type == 3) {
                promotionItemHolder.icon.setImageResource(R.drawable.reward_income_icom);
                promotionItemHolder.typeText.setText(R.string.reward_income);
            }
            String text = "";
            // Types 1 and 2 get a sentence built from string resources: an optional
            // promotion_first prefix when isFirst is set, the charge text, the period label, the
            // VIP level (level 2 is super, anything else general), amount divided by 100, the
            // income and decoded separators.
            if (promotion.type == 1 || promotion.type == 2) {
                StringBuilder sb = new StringBuilder();
                if (promotion.isFirst) {
                    sb.append(context.getString(R.string.promotion_first));
                }
                sb.append(context.getString(R.string.charge_activity_charge));
                sb.append(getIncomeLabel(promotion.period));
                sb.append(promotion.level == 2 ? context.getString(R.string.super_vip) : context.getString(R.string.general_vip));
                sb.append(promotion.amount / 100);
                sb.append(context.getString(R.string.rmb_unit));
                sb.append(Strings.decode("", ""));
                sb.append(context.getString(R.string.income_text));
                sb.append(promotion.income);
                sb.append(Strings.decode("", ""));

                text = sb.toString();

                // Only these two types get a click handler here, and it opens the record's link
                // through openLink.
                promotionItemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLink(promotion, v);
                    }
                });
            } else {
                // In this branch the type is neither 1 nor 2, so type 3 yields year_reward and
                // every other type keeps incentive_rewards.
                int typeRes = R.string.incentive_rewards;
                if (promotion.type == 1) {
                    typeRes = R.string.month_reward;
                } else if (promotion.type == 2) {
                    typeRes = R.string.quarter_reward;
                } else if (promotion.type == 3) {
                    typeRes = R.string.year_reward;
                }

                text = context.getString(typeRes);
            }

            promotionItemHolder.contentText.setText(text);
            // total is divided by 100.0 before formatting, so a total of 1250 becomes 12.5. That
            // value goes through a decoded format pattern behind a decoded prefix.
            promotionItemHolder.amountText.setText(Strings.decode("", "") + String.format(Strings.decode("", ""), promotion.total / 100.0));
            promotionItemHolder.timeText.setText(dateFormat.format(promotion.time));
        } else if (holder instanceof PromotionItemFooterHolder) {
            PromotionItemFooterHolder footer = (PromotionItemFooterHolder) holder;
            // On error the footer shows the error text and retryListener as its tap action.
            // Otherwise the listener is cleared and the text reads loading or no more.
            if (loadError) {
                footer.statusText.setText(R.string.load_error);
                if (items != null) {
                    footer.statusText.setOnClickListener(retryListener);
                }
            } else {
                footer.statusText.setOnClickListener(null);
                if (loading) {
                    footer.statusText.setText(R.string.string_loading);
                } else {
                    footer.statusText.setText(R.string.app_no_more);
                }
            }
        }
    }

    public final void openLink(PromotionDetail promotion, View v) {
        // Appends the record's link to the host and a decoded path piece. The cast requires the
        // adapter to have been built with an Activity.
        String url = ApiUrls.getHost() + Strings.decode("", "") + promotion.link;
        StringUtils.openUrlSimple((Activity) context, url);
    }

    @Override
    public int getItemCount() {
        // The footer row is dropped only when more can load and nothing is pending or failed.
        // Example: with 10 items, canLoadMore true and the adapter idle, there are 10 rows; after
        // setLoading(true) there are 11, and row 10 is the footer.
        return canLoadMore && !loading && !loadError ? items.size() : items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the data are the footer, which can only be the last row.
        return position < items.size() ? 1 : 2;
    }

    /**
     * Maps a period string to a label by comparing it with four decoded values. The first match
     * gives the weekly label, the second monthly, the third quarterly and the fourth yearly, and a
     * period matching none falls back to the monthly label.
     */
    public final String getIncomeLabel(String period) {
        int periodTextResId = R.string.month_income;

        if (Strings.decode("", "").equals(period)) {
            periodTextResId = R.string.week_income;
        } else if (Strings.decode("", "").equals(period)) {
            // keeps the monthly label
        } else if (Strings.decode("", "").equals(period)) {
            periodTextResId = R.string.quarter_income;
        } else if (Strings.decode("", "").equals(period)) {
            periodTextResId = R.string.year_income;
        }
        return context.getString(periodTextResId);
    }

    /**
     * Replaces the data in place without sending any change notification, so the caller has to
     * notify the adapter afterwards for the list to redraw.
     */
    public void replaceItems(ArrayList<PromotionDetail> items) {
        this.items.clear();
        this.items.addAll(items);
    }
}
