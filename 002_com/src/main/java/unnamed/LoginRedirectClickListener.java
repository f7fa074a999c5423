/*
 * Confirm-button handler for the re-login dialog: it opens the login activity from the current top
 * activity, then dismisses the dialog.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.drarobex.main.activity.DrarobexLoginActivity;

public class LoginRedirectClickListener implements View.OnClickListener {
    private final ReloginTask reloginTask;
    private final HelpDialog dialog;

    public LoginRedirectClickListener(ReloginTask task, HelpDialog helpDialog) {
        reloginTask = task;
        dialog = helpDialog;
    }

    @Override
    public void onClick(View v) {

        AppHelper.getTopActivity().startActivity(new Intent(AppHelper.getTopActivity(), DrarobexLoginActivity.class));

        dialog.dismiss();
    }
}
