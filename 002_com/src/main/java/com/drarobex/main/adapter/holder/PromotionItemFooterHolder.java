/*
 * Holds the status text of the promotion list's footer row, found once when the holder is built so
 * the adapter can update it on each bind.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;

public class PromotionItemFooterHolder extends RecyclerView.ViewHolder {
    public TextView statusText;

    public PromotionItemFooterHolder(View itemView) {
        super(itemView);
        statusText = itemView.findViewById(R.id.promotion_footer_status);
    }
}
