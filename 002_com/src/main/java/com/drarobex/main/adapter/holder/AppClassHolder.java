/*
 * Row holder for one app class name. The catalog activity reads itemPosition from the holder
 * stored as the clicked view's tag to pick the group to show.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;

public class AppClassHolder extends RecyclerView.ViewHolder {
    public TextView nameText;
    public boolean selected;
    public int itemPosition;

    public AppClassHolder(View itemView) {
        super(itemView);
        nameText = itemView.findViewById(R.id.circle_app_class_name);
    }
}
