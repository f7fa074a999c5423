/*
 * Runnable posted to the UI thread that sets the invite activity's tips text, reaching the
 * activity through the callback that created it.
 */
package com.drarobex.main.activity;

public class SetTipTextTask implements Runnable {

    public final InviteResultCallback callback;

    public final String tip;

    public SetTipTextTask(InviteResultCallback callback, String tip) {
        this.callback = callback;
        this.tip = tip;
    }

    @Override
    public void run() {
        this.callback.activity.tipsText.setText(this.tip);
    }
}
