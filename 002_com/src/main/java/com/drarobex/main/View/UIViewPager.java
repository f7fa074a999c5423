/*
 * A plain ViewPager subclass that only adds the two standard view constructors, so it can be built
 * in code or inflated from XML.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class UIViewPager extends ViewPager {

    public UIViewPager(Context context) {
        super(context);
    }

    public UIViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
