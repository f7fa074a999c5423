/*
 * Holds the single text view of one search result row, found once at construction so that binding
 * only has to set its text.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;

public class SearchItemHolder extends RecyclerView.ViewHolder {
    public TextView textView;

    public SearchItemHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.search_item_text);
    }
}
