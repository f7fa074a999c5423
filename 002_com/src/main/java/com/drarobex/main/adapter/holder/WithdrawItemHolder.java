/*
 * Holds the four text views of one withdrawal record row (method, amount, status and time), each
 * found once in the constructor. An adapter fills them on every bind; a field is null if the row
 * layout lacks its id.
 */
package com.drarobex.main.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;

public class WithdrawItemHolder extends RecyclerView.ViewHolder {
    public TextView methodText;
    public TextView amountText;
    public TextView statusText;
    public TextView timeText;

    public WithdrawItemHolder(View itemView) {
        super(itemView);
        methodText = itemView.findViewById(R.id.withdraw_item_method);
        amountText = itemView.findViewById(R.id.withdraw_item_amount);
        statusText = itemView.findViewById(R.id.withdraw_item_status);
        timeText = itemView.findViewById(R.id.withdraw_item_time);
    }
}
