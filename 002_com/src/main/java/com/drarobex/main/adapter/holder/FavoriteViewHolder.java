/*
 * Holds the views of one favorite row for a RecyclerView adapter. The constructor looks up the
 * name text, the delete view and the icon once, so each later bind reuses them without searching
 * the row again.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;

public class FavoriteViewHolder extends RecyclerView.ViewHolder {
    public TextView nameText;
    public View deleteIcon;
    public ImageView iconImage;

    public FavoriteViewHolder(View itemView) {
        super(itemView);
        nameText = itemView.findViewById(R.id.favorite_item_name);
        deleteIcon = itemView.findViewById(R.id.favorite_item_delete);
        iconImage = itemView.findViewById(R.id.favorite_item_icon);
    }
}
