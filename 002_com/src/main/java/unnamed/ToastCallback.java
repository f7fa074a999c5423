/*
 * Reports a result as a short toast on the UI thread: the given message on failure, the
 * get_success string on success. refreshAccountInfo uses it, so its server errors and successes
 * reach the user this way.
 */
package unnamed;

import android.widget.Toast;

import com.abilvcha.main.R;

public class ToastCallback implements Callback {

    private final AccountManager accountManager;

    public ToastCallback(AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    @Override
    public void onError(int code, String msg) {
        AppHelper.runOnUiThread(() -> showToast(msg));
    }

    @Override
    public void onSuccess() {
        AppHelper.runOnUiThread(ToastCallback::showSuccessToast);
    }

    private static void showToast(String msg) {
        Toast.makeText(AppHelper.getTopActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    private static void showSuccessToast() {
        String msg = AppHelper.getString(R.string.get_success);
        Toast.makeText(AppHelper.getTopActivity(), msg, Toast.LENGTH_SHORT).show();
    }
}
