/*
 * Click handler that hides the given search view's result overlay whenever the clicked view is
 * tapped.
 */
package com.drarobex.main.View;

import android.view.View;

public class DismissClickListener implements View.OnClickListener {
    public final SearchView searchView;

    public DismissClickListener(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void onClick(View view) {
        SearchView.hideResultsOf(this.searchView);
    }
}
