/*
 * Builds the title bar entirely in code. It has a back image that calls the hosting Activity's
 * onBackPressed, a title that fills the free width, and a right group that stays GONE until
 * setRightButton configures it. The title can come from an android:text resource reference in the
 * layout XML; everything else is set through setTitle and setRightButton after inflation.
 */
package com.drarobex.main.View;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.abilvcha.main.R;

/** The screens' title bar: back button, title, and an optional right button (icon and/or text). */
public class LoopTitleBar extends LinearLayout {
    public TextView titleText;
    public LinearLayout rightGroup;
    public ImageView rightIcon;
    public TextView rightText;

    public LoopTitleBar(Context context) {
        this(context, null);
    }

    public LoopTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = new ImageView(context);
        back.setId(R.id.title_bar_back);
        back.setImageResource(android.R.drawable.ic_media_previous);
        back.setOnClickListener(v -> {
            // Only an Activity context can go back; any other context makes the click do nothing.
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).onBackPressed();
            }
        });
        addView(back);
        titleText = new TextView(context);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextSize(18);
        // Reads only a resource reference for android:text, so a literal string in the XML gives
        // the default 0 and leaves the title empty.
        int title = attrs == null ? 0 : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if (title != 0) {
            titleText.setText(title);
        }
        // Zero width with weight 1 lets the title take all the space the back and right views
        // leave.
        addView(titleText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        rightGroup = new LinearLayout(context);
        rightGroup.setId(R.id.title_bar_right_group);
        rightGroup.setGravity(Gravity.CENTER_VERTICAL);
        // Stays hidden until setRightButton is called.
        rightGroup.setVisibility(GONE);
        rightIcon = new ImageView(context);
        rightText = new TextView(context);
        rightGroup.addView(rightIcon);
        rightGroup.addView(rightText);
        addView(rightGroup);
    }

    public void setTitle(int resId) {
        titleText.setText(resId);
    }

    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }

    /** Shows the right button; 0 leaves out the icon, the text or the description. The click view is title_bar_right_group. */
    public void setRightButton(int iconRes, int textRes, int descriptionRes, View.OnClickListener listener) {
        // The icon and the text are each hidden when their id is 0, so a later call can switch off
        // a part that was shown before.
        rightIcon.setVisibility(iconRes == 0 ? GONE : VISIBLE);
        if (iconRes != 0) {
            rightIcon.setImageResource(iconRes);
        }
        rightText.setVisibility(textRes == 0 ? GONE : VISIBLE);
        if (textRes != 0) {
            rightText.setText(textRes);
        }
        // A 0 description keeps whatever description was set before.
        if (descriptionRes != 0) {
            rightGroup.setContentDescription(getResources().getString(descriptionRes));
        }
        rightGroup.setOnClickListener(listener);
        rightGroup.setVisibility(VISIBLE);
    }

    /**
     * Sets no content description.
     */
    public void setRightButton(int iconRes, int textRes, View.OnClickListener listener) {
        setRightButton(iconRes, textRes, 0, listener);
    }
}
