package com.drarobex.main.View;

import android.content.Context;
import android.util.AttributeSet;

/** The browser's page view: a ProgressWebView that takes part in nested scrolling. */
public class NestedScrollWebView extends ProgressWebView {

    public NestedScrollWebView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }
}
