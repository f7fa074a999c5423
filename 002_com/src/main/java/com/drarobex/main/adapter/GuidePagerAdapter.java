/*
 * Pages through prebuilt ViewGroups, where each page's key object is the view itself. The view is
 * added to the container on instantiate and removed on destroy. pages is never assigned inside
 * this class, so it must be set before the pager asks for a count.
 */
package com.drarobex.main.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class GuidePagerAdapter extends PagerAdapter {

    public ArrayList pages;

    @Override
    public ViewGroup instantiateItem(@NonNull ViewGroup container, int position) {
        ViewGroup group = (ViewGroup) pages.get(position);
        container.addView(group);
        return group;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((ViewGroup)object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

}
