/*
 * A ViewPager whose pages are image views built by an inner adapter from a private copy of the
 * item list. setData replaces that copy and installs a new adapter. Each page loads its item's
 * image with Glide, using a placeholder until it arrives, and passes taps to the listener together
 * with the page position.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.abilvcha.main.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import unnamed.CircleItem;

// The Circle tab's banner: one page per item, showing its image; a tap reports the page.
public class TopView extends ViewPager {

    public interface TopViewClickListener {
        void onClick(int position);
    }

    private final List<CircleItem> items = new ArrayList<>();
    private TopViewClickListener clickListener;

    public TopView(Context context) {
        super(context);
    }

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The raw list is copied into items, and a null list just clears them; installing a new
     * adapter makes the pager rebuild every page.
     */
    public void setData(List items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        setAdapter(new BannerAdapter());
    }

    public void setTopViewClickListener(TopViewClickListener listener) {
        clickListener = listener;
    }

    private class BannerAdapter extends PagerAdapter {
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(image).load(items.get(position).getImageUrl()).placeholder(R.drawable.circle_default).into(image);
            // The listener is read when the tap happens, so a listener set after setData still
            // receives taps.
            image.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onClick(position);
                }
            });
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Pages are built anew each time they are instantiated, so destroying one only
            // detaches its view.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the view itself as the page key, so comparing identity is
            // enough.
            return view == object;
        }
    }
}
