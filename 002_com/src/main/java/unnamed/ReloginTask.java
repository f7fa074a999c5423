/*
 * Runs on the UI thread after error code 15. It shows a re-login dialog whose confirm button leads
 * to the login screen, then calls logout. For a phone account, logout clears the session and
 * starts a forced guest login.
 */
package unnamed;

import com.abilvcha.main.R;

public class ReloginTask implements Runnable{


    private final LoginCallback loginCallback;

    public ReloginTask(LoginCallback callback) {
        loginCallback = callback;
    }

    @Override
    public void run() {
        HelpDialog helpDialog = HelpDialog.create(AppHelper.getTopActivity());
        helpDialog.setTitle(R.string.login_again);
        helpDialog.setContentRes(R.string.login_again_content);
        helpDialog.setPositiveText(AppHelper.getApplication().getString(R.string.app_make_sure));
        helpDialog.setOnPositiveButtonClickListener(new LoginRedirectClickListener(this, helpDialog));
        helpDialog.show();
        loginCallback.accountManager.logout();
    }
}
