package com.drarobex.main.activity;

public class DrarobexInviteFriendActivity$InviteResultCallback$SetTipTextTask implements Runnable {

    public final DrarobexInviteFriendActivity$InviteResultCallback callback;

    public final String tip;

    public DrarobexInviteFriendActivity$InviteResultCallback$SetTipTextTask(DrarobexInviteFriendActivity$InviteResultCallback callback, String tip) {
        this.callback = callback;
        this.tip = tip;
    }

    @Override
    public void run() {
        this.callback.activity.tipsText.setText(this.tip);
    }
}
