/*
 * Feeds a RecyclerView with withdrawal records plus a status footer that reuses the promotion
 * list's footer layout and holder. The owner sets loading, loadError and canLoadMore, which decide
 * both whether the footer row exists and what it says, and swaps data with replaceItems. Each
 * record row stores its WithdrawRecord as the view tag. A tap reads that tag back to open the
 * withdrawal detail activity with the record as an intent extra.
 */
package com.drarobex.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.activity.DrarobexWithdrawDetailActivity;
import com.drarobex.main.adapter.holder.PromotionItemFooterHolder;
import com.drarobex.main.adapter.holder.WithdrawItemHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import unnamed.Strings;
import unnamed.WithdrawRecord;

public class WithdrawListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter's own copy of the records, filled by the constructor and replaceItems.
     */
    public ArrayList<WithdrawRecord> items = new ArrayList<>();
    public boolean loadError = false;
    public boolean loading = false;
    public boolean canLoadMore;
    public View.OnClickListener retryListener;
    public Context context;
    public SimpleDateFormat dateFormat = new SimpleDateFormat(Strings.decode("", ""));

    /**
     * Copies items. With canLoadMore true, the footer disappears while the adapter is idle.
     */
    public WithdrawListAdapter(Context context, ArrayList<WithdrawRecord> items, boolean canLoadMore, View.OnClickListener retryListener) {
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
        // Type 1 is a record row and any other value is the footer.
        if (viewType == 1) {
            return new WithdrawItemHolder(LayoutInflater.from(context).inflate(R.layout.withdraw_item_layout, parent, false));
        } else {
            return new PromotionItemFooterHolder(LayoutInflater.from(context).inflate(R.layout.promotion_detail_item_footer_layout, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof WithdrawItemHolder) {
            WithdrawItemHolder itemHolder = (WithdrawItemHolder) holder;
            WithdrawRecord withdraw = items.get(position);
            // Type 1 gets one method label and every other type gets the other.
            if (withdraw.type == 1) {
                itemHolder.methodText.setText(R.string.usdt_method);
            } else {
                itemHolder.methodText.setText(R.string.alipay_method);  
            }

            // amount is divided by 100.0 and printed with String.valueOf, so 5000 shows as 50.0
            // and 1234 as 12.34.
            itemHolder.amountText.setText(String.valueOf(withdraw.amount / 100.0));
            // Statuses 1 to 4 map to processing, processed, verification failed and account error.
            // Other values set no status text.
            switch (withdraw.status) {
                case 1:
                    itemHolder.statusText.setText(R.string.processing);    
                    break;
                case 2:
                    itemHolder.statusText.setText(R.string.processed);    
                    break;
                case 3:
                    itemHolder.statusText.setText(R.string.verification_failed);    
                    break;
                case 4:
                    itemHolder.statusText.setText(R.string.account_error);    
                    break;                    

            }

            itemHolder.timeText.setText(dateFormat.format(withdraw.time));
            // The record travels with the view, so openWithdrawDetail can read it back without
            // looking up a position.
            itemHolder.itemView.setTag(withdraw);
            itemHolder.itemView.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        openWithdrawDetail(view);    
                    }
                });
        } else if (holder instanceof PromotionItemFooterHolder) {
            PromotionItemFooterHolder footer = (PromotionItemFooterHolder) holder;
            // Same footer rules as the promotion list: the error text with retryListener, or else
            // no listener and a loading or no-more text.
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

    public final void openWithdrawDetail(View v) {
        // The tag is set only on record rows, so this handler works only for views bound as
        // records.
        WithdrawRecord info = (WithdrawRecord)v.getTag();
        context.startActivity(new Intent(context, DrarobexWithdrawDetailActivity.class)
                              .putExtra(Strings.decode("", ""), info));
    }

    @Override
    public int getItemCount() {
        // The footer row is left out only when more can load and nothing is loading or failed.
        // Example: 5 records, idle, with canLoadMore give 5 rows, and after an error there are 6.
        return canLoadMore && !loading && !loadError ? items.size() : items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position after the last record is the footer.
        return position < items.size() ? 1 : 2;
    }

    /**
     * No notification is sent here, so the caller has to tell the adapter the data changed.
     */
    public void replaceItems(ArrayList<WithdrawRecord> items) {
        this.items.clear();
        this.items.addAll(items);
    }
}
