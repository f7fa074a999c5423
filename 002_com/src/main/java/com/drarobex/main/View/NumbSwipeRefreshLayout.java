/*
 * Replaces the refresh layout's scroll-up check so that a chosen set of views, rather than only
 * the direct child, decides whether a pull can start a refresh.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.meiqia.meiqiasdk.third.swiperefresh.SwipeRefreshLayout;

/** A pull-to-refresh layout that only pulls when its swipeable children are scrolled to the top. */
public class NumbSwipeRefreshLayout extends SwipeRefreshLayout {
    public View[] swipeableChildren;

    public NumbSwipeRefreshLayout(Context context) {
        super(context);
    }

    public NumbSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(View... views) {
        swipeableChildren = views;
    }

    @Override
    public boolean canChildScrollUp() {
        // Until setSwipeableChildren is called, the parent's own check applies.
        if (swipeableChildren == null) return super.canChildScrollUp();
        for (View view : swipeableChildren) {
            // Null and hidden views are skipped. Any shown view that can still scroll up blocks
            // the pull, and an empty array always allows it.
            if (view != null && view.isShown() && view.canScrollVertically(-1)) return true;
        }
        return false;
    }
}
