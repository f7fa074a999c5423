/*
 * Linear layout manager that reports vertical scrolling as impossible, so a RecyclerView using it
 * cannot scroll vertically.
 */
package com.drarobex.main.View;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * 不可垂直滚动的布局管理器
 */
public class NoScrollLayoutManager extends LinearLayoutManager {

    public final SearchView searchView;

    public NoScrollLayoutManager(SearchView searchView, Context context) {
        super(context);
        this.searchView = searchView;
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
