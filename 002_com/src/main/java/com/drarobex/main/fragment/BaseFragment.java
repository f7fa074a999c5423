/*
 * Base class for the app's fragment pages. Subclasses override the hooks for messages, back
 * presses and network binding, and they reach the host activity's page manager through
 * getPageHost.
 */
package com.drarobex.main.fragment;

import android.os.Message;

import androidx.fragment.app.Fragment;

import com.drarobex.main.BaseActivity;

public class BaseFragment extends Fragment {

    // The activity side that shows, opens and closes fragment pages.
    public interface PageHost {
        void showPage(BaseFragment fragment);

        void openPage(boolean background, BaseFragment fragment);

        void closePage(BaseFragment fragment);
    }

    /**
     * Returns whether the message was consumed; the base consumes none.
     */
    public boolean handleMessage(Message msg) {
        return false;
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean isSuspendNetworkBinding() {
        return true;
    }

    /**
     * The fragment handles back first; only when it declines does the activity's own back handling
     * run.
     */
    public void handleBack() {
        if (!onBackPressed() && getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    public PageHost getPageHost() {
        // Valid only while the fragment is attached to a BaseActivity, because getActivity is cast
        // to it.
        return ((BaseActivity) getActivity()).getPageManager();
    }
}
