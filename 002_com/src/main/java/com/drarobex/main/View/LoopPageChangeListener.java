/*
 * Page-change listener that adds one callback for loop changes.
 */
package com.drarobex.main.View;

import androidx.viewpager.widget.ViewPager;

public interface LoopPageChangeListener extends ViewPager.OnPageChangeListener {

    void onLoopChanged();
}
