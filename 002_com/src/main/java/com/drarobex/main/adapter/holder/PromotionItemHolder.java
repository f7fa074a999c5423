/*
 * Holds the views of one promotion row: an icon and text views for type, content, amount and time,
 * each looked up once in the constructor. An adapter sets them on every bind; a field is null when
 * the row layout lacks its id, since findViewById returns null then.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;

public class PromotionItemHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public TextView typeText;
    public TextView contentText;
    public TextView amountText;
    public TextView timeText;

    public PromotionItemHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.promotion_item_icon);
        typeText = itemView.findViewById(R.id.promotion_item_type);
        contentText = itemView.findViewById(R.id.promotion_item_content);
        amountText = itemView.findViewById(R.id.promotion_item_amount);
        timeText = itemView.findViewById(R.id.promotion_item_time);
    }
}
