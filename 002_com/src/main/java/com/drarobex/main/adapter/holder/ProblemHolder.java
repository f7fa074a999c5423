/*
 * Holds the title text of one problem row, found once in the constructor so an adapter can rebind
 * the row without searching the view tree.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;

public class ProblemHolder extends RecyclerView.ViewHolder {
    public TextView titleText;

    public ProblemHolder(View itemView) {
        super(itemView);
        titleText = itemView.findViewById(R.id.problem_title_text);
    }
}
