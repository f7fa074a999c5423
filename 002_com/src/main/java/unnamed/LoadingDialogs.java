/*
 * Forwards show and dismiss calls to LoadingDialog's shared dialog and picks the text or resource
 * variant by argument type.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

/** The names the screens call for LoadingDialog's shared loading dialog. */
public final class LoadingDialogs {

    public static void show(Context context, CharSequence text, DialogInterface.OnCancelListener onCancel) {
        LoadingDialog.showWithMessage(context, text, onCancel);
    }

    public static void show(Context context, int textId, DialogInterface.OnCancelListener onCancel) {
        LoadingDialog.showWithResId(context, textId, onCancel);
    }

    public static void dismiss() {
        LoadingDialog.dismissDialog();
    }

    /**
     * Does the same as dismiss; both names close the dialog.
     */
    public static void hide() {
        LoadingDialog.dismissDialog();
    }
}
