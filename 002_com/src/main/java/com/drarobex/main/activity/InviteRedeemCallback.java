/*
 * Reports the result of redeeming an invite code on the invite activity. A failure shows the
 * server's message. A success shows a confirmation and locks the code field and button so no
 * second code can be entered. Both paths post their work with AppHelper.runOnUiThread before
 * touching views.
 */
package com.drarobex.main.activity;

import android.widget.Toast;

import com.abilvcha.main.R;

import unnamed.AppHelper;
import unnamed.Callback;

public class InviteRedeemCallback implements Callback {

    public final DrarobexInviteFriendActivity activity;

    public InviteRedeemCallback(DrarobexInviteFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(int error, String message) {
        AppHelper.runOnUiThread(() -> showToast(message));
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess() {
        AppHelper.runOnUiThread(this::showRedeemSuccess);
    }

    private void showRedeemSuccess() {
        String message = activity.getString(R.string.invite_code_success);
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        // The hint now says the code was used, while the field is emptied, disabled and made
        // unfocusable in both touch and key modes.
        activity.inviteCodeEdit.setHint(R.string.have_invited_hint);
        activity.inviteCodeEdit.setText("");
        activity.inviteCodeEdit.setEnabled(false);
        activity.inviteCodeEdit.setFocusable(false);
        activity.inviteCodeEdit.setFocusableInTouchMode(false);
        activity.inviteButton.setEnabled(false);
        activity.inviteButton.setText(R.string.have_invited);
    }
}
