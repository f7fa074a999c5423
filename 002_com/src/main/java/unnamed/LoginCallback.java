/*
 * Callback used by refreshVipInfo. On error code 15 it posts a ReloginTask to the UI thread. On
 * success, while AppHelper.serviceRunning is set, it re-requests VIP info every 5 seconds until
 * the token is valid, giving up after three retries. Counters 0, 1 and 2 each schedule one retry.
 */
package unnamed;

public class LoginCallback implements Callback {

    final AccountManager accountManager;

    public LoginCallback(AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    @Override
    public void onError(int code, String msg) {

        if (code == 15) {
            AppHelper.runOnUiThread(new ReloginTask(this));
        }
    }

    @Override
    public void onSuccess() {

        if (AppHelper.serviceRunning) {
            if (accountManager.isTokenValid()) {
                AppHelper.serviceRunning = false;
                AppHelper.retryCounter.set(0);
            } else if (AppHelper.retryCounter.get() < 3) {
                AppHelper.retryCounter.incrementAndGet();
                AppHelper.getHandler().postDelayed(() -> refreshVipAgain(), 5000);
            } else {
                AppHelper.serviceRunning = false;
                AppHelper.retryCounter.set(0);
            }
        }
    }

    private void refreshVipAgain() {
        accountManager.refreshVipInfo();
    }

}
