/*
 * Renders a list of category labels as a single-selection list. The row at selectedPosition is
 * drawn bold on a white background and the other rows are drawn normal, with row 0 getting a
 * rounded green drawable when it is not selected. selectedPosition is shared state: binding reads
 * it, and each click updates it. The click handler repaints the new row and the old row directly
 * instead of rebinding them. If the old row has no attached holder, it falls back to
 * notifyItemChanged, and then it calls the optional external listener.
 */
package com.drarobex.main.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;
import com.drarobex.main.adapter.holder.AppClassHolder;

import java.util.ArrayList;

public class CircleAppClassRecyclerAdapter extends RecyclerView.Adapter<AppClassHolder> {

    public Context context;
    public ArrayList items;
    public RecyclerView recyclerView;
    public View.OnClickListener clickListener;
    /**
     * Adapter position of the selected row. It is only ever compared with positions, so a value
     * outside 0..getItemCount()-1 leaves every row drawn unselected.
     */
    public int selectedPosition;

    public CircleAppClassRecyclerAdapter(Context context, ArrayList items, RecyclerView recyclerView, int selectedPosition, View.OnClickListener clickListener){
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.recyclerView = recyclerView;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public AppClassHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AppClassHolder(LayoutInflater.from(context).inflate(R.layout.circle_app_class_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final AppClassHolder holder, int position) {

        // Holders are recycled between positions, so an unselected row must clear the selected
        // flag and bold style left by an earlier bind. Row 0 keeps its rounded green background,
        // and other rows clear their background.
        if(selectedPosition != position){
            if(position == 0){
                holder.itemView.setBackgroundResource(R.drawable.rounded_rectangle_20r_rt_green);
            } else {
                holder.itemView.setBackground(null);
            }
            holder.nameText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            holder.selected = false;
        } else {
            holder.selected = true;
            holder.itemView.setBackgroundResource(R.color.white_color);
            holder.nameText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        // items must hold CharSequence values; any other element type fails at this cast.
        holder.nameText.setText((CharSequence) items.get(position));
        holder.itemPosition = position;
        // The tag lets the shared click lambda recover the holder bound to the clicked view,
        // including its itemPosition, at click time.
        holder.itemView.setTag(holder);
        holder.itemView.setOnClickListener(view -> {
            AppClassHolder clickedHolder = (AppClassHolder) view.getTag();
            if(clickedHolder.selected){ // 选中状态不变
                return;
            }
            clickedHolder.selected = true;
            holder.itemView.setBackgroundResource(R.color.white_color);
            clickedHolder.nameText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

            // Finds the previously selected row by layout position. The result is null when that
            // row is scrolled off screen or not laid out.
            AppClassHolder selectedHolder = (AppClassHolder) recyclerView.findViewHolderForLayoutPosition(selectedPosition);
            if(selectedHolder != null){ // 将原来的选中设置成未选中
                if(selectedPosition == 0){
                    selectedHolder.itemView.setBackgroundResource(R.drawable.rounded_rectangle_20r_rt_green);
                } else {
                    selectedHolder.itemView.setBackgroundResource(R.color.circle_app_class_background_color);
                }
                selectedHolder.nameText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                selectedHolder.selected = false;
            } else { // 透过这条语句，让原本处于屏幕外的item也跟着刷新
                notifyItemChanged(selectedPosition);
            }
            // The new position comes from the holder's itemPosition, which is the value recorded
            // at its most recent bind.
            selectedPosition = ((AppClassHolder)view.getTag()).itemPosition;
            // clickListener is optional; when it is null, the selection still changes.
            if(clickListener != null){
                clickListener.onClick(view);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
