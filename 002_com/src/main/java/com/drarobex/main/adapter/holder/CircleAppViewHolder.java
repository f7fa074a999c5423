/*
 * Caches the views of one catalog app row and carries per-row data the adapter fills in while
 * binding, such as the target url, the package name and the tips count. The nested ActionButton is
 * a FrameLayout that keeps an install progress value and mirrors in its activated state whether a
 * progress is set.
 */
package com.drarobex.main.adapter.holder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abilvcha.main.R;

public class CircleAppViewHolder extends RecyclerView.ViewHolder {
    public ImageView iconImage;
    public TextView titleText;
    public TextView descText;
    public String url;
    public boolean isApp;
    public String packageName;
    public boolean hasTips;
    public int tipsCount;
    public View tipsButton;
    public View statusView;
    public TextView actionText;
    public ActionButton actionButton;

    public CircleAppViewHolder(View itemView) {
        super(itemView);
        iconImage = itemView.findViewById(R.id.circle_app_icon);
        titleText = itemView.findViewById(R.id.circle_app_title);
        descText = itemView.findViewById(R.id.circle_app_desc);
        tipsButton = itemView.findViewById(R.id.circle_app_tips);
        statusView = itemView.findViewById(R.id.circle_app_status);
        actionText = itemView.findViewById(R.id.circle_app_action_text);
        // The action view in the layout must be an ActionButton, or this assignment throws a
        // ClassCastException.
        actionButton = itemView.findViewById(R.id.circle_app_action);
    }

    /** The install/enter button; its status is an install progress in percent, -1 for none. */
    public static class ActionButton extends FrameLayout {
        public int status = -1;

        /**
         * Only the two-argument constructor exists, so the view can be inflated from XML but not
         * built with a context alone.
         */
        public ActionButton(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setStatus(int status) {
            this.status = status;
            // Any status from 0 up, including 0, sets activated; -1 or lower clears it.
            setActivated(status >= 0);
        }
    }
}
