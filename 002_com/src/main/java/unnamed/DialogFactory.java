/*
 * Builds the app's message dialog by delegating to HelpDialog.create.
 */
package unnamed;

import android.content.Context;

public final class DialogFactory {

    public static HelpDialog create(Context context) {
        return HelpDialog.create(context);
    }
}
