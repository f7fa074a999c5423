/*
 * Bridges MyFragment.requireLogin to the invite screen. On success it opens
 * DrarobexInviteFriendActivity from the held fragment. On failure it shows a short no-account
 * toast.
 */
package com.drarobex.main.fragment;

import android.content.Intent;
import android.widget.Toast;

import com.abilvcha.main.R;
import com.drarobex.main.activity.DrarobexInviteFriendActivity;

import unnamed.AppHelper;
import unnamed.LoginResultListener;

public class InviteCallback implements LoginResultListener {
    public final MyFragment fragment;

    public InviteCallback(MyFragment fragment) {

        this.fragment = fragment;
    }

    public final void showNoAccountToast() {
        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.my_fragment_no_account), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure() {
        // The toast is posted through AppHelper.runOnUiThread, so it appears on the UI thread
        // whichever thread reports the failure.
        AppHelper.runOnUiThread(this::showNoAccountToast);
    }

    @Override
    public void onSuccess() {
        fragment.startActivity(new Intent(fragment.getActivity(), DrarobexInviteFriendActivity.class));
    }
}
