/*
 * Click listener that closes the help dialog it was built with; the change-mode screen attaches it
 * to that dialog's positive button.
 */
package com.drarobex.main.activity;

import android.view.View;

import unnamed.HelpDialog;

public class DismissListener implements View.OnClickListener {
    public final HelpDialog dialog;
    public final DrarobexChangeModelActivity activity;

    public DismissListener(DrarobexChangeModelActivity activity, HelpDialog helpDialog) {
        this.activity = activity;
        this.dialog = helpDialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
