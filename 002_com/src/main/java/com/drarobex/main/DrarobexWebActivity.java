/*
 * Hosts browser pages as fragments added to one FrameLayout with a generated id, and keeps its own
 * list of them in step with the fragment transactions. openPage and closePage commit at once,
 * hiding and showing fragments so only the last list entry is visible. Closing the final page
 * finishes the activity. Back presses and handler messages go to the top page first and reach the
 * activity only when that page declines them.
 */
package com.drarobex.main;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import com.drarobex.main.fragment.BaseFragment;
import com.drarobex.main.fragment.WebFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import unnamed.Strings;

/** The in-app browser: a stack of WebFragment pages, the top one shown. */
public class DrarobexWebActivity extends BaseActivity implements BaseFragment.PageHost {
    public static final String EXTRA_EXTERNAL = Strings.decode("", "");

    public boolean external;
    public FirebaseAnalytics analytics;
    public FrameLayout container;
    /**
     * Ordered from bottom to top; the last entry is the visible page and has to match the fragment
     * the manager shows.
     */
    public final ArrayList<BaseFragment> pages = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // pages are not restored (WebFragment is built from its url): a recreated browser opens the intent's url anew
        super.onCreate(null);
        analytics = FirebaseAnalytics.getInstance(this);
        container = new FrameLayout(this);
        // Fragments are added to the container by id, so it needs an id of its own.
        container.setId(View.generateViewId());
        setContentView(container);
        // the url travels as the intent's data, the flag as its extra
        external = getIntent().getBooleanExtra(EXTRA_EXTERNAL, false);
        showPage(new WebFragment(getIntent().getDataString()));
    }

    @Override
    public BaseFragment.PageHost getPageManager() {
        return this;
    }

    public BaseFragment getTopPage() {
        // Null when no page is open.
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    @Override
    public void showPage(BaseFragment fragment) {
        openPage(false, fragment);
    }

    @Override
    public void openPage(boolean background, BaseFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(container.getId(), fragment);
        if (background) {
            // a page opened in the background waits under the current one
            transaction.hide(fragment);
            // The page goes just below the last entry so the visible page stays on top, and
            // Math.max keeps the index at 0 when the list is empty. Example: with pages [A, B],
            // the new page is inserted at index 1, giving [A, new, B].
            pages.add(Math.max(0, pages.size() - 1), fragment);
        } else {
            BaseFragment top = getTopPage();
            if (top != null) transaction.hide(top);
            pages.add(fragment);
        }
        // Committing now instead of scheduling keeps the fragment manager in step with pages
        // before the next call reads it; allowing state loss lets this run after state has been
        // saved.
        transaction.commitNowAllowingStateLoss();
    }

    @Override
    public void closePage(BaseFragment fragment) {
        // A fragment that is not in the list is ignored, so closing the same page twice does
        // nothing the second time.
        if (!pages.remove(fragment)) return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().remove(fragment);
        BaseFragment top = getTopPage();
        if (top != null) transaction.show(top);
        transaction.commitNowAllowingStateLoss();
        if (top == null) finish();
    }

    @Override
    public void onBackPressed() {
        BaseFragment top = getTopPage();
        if (top != null && top.onBackPressed()) return;
        // With only one page left, the activity's own back handling runs instead of closing the
        // page, so back never removes the last page.
        if (pages.size() > 1) {
            closePage(top);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        BaseFragment top = getTopPage();
        // The top page sees the message first; the activity's handler is consulted only when the
        // page returns false or no page exists.
        return top != null && top.handleMessage(msg) || super.handleMessage(msg);
    }
}
