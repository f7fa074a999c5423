/*
 * Caches the four views of one hot-list row. They are found by id once, when the row is created,
 * so binding can fill them without searching the layout again; an id missing from the row layout
 * leaves its field null.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;

public class CircleAppHotViewHolder extends RecyclerView.ViewHolder {
    public TextView rankText;
    public ImageView iconImage;
    public TextView titleText;
    public TextView descText;

    public CircleAppHotViewHolder(View itemView) {
        super(itemView);
        rankText = itemView.findViewById(R.id.circle_app_hot_rank);
        iconImage = itemView.findViewById(R.id.circle_app_hot_icon);
        titleText = itemView.findViewById(R.id.circle_app_hot_title);
        descText = itemView.findViewById(R.id.circle_app_hot_desc);
    }
}
