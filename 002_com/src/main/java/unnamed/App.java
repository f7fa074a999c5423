/*
 * Gives static access to the application context that AppHelper holds, plus shortcuts for its
 * resources, colors and UI-thread posting. AppHelper's application must be set first;
 * getAppResources throws while it is null.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;

/** The application as 001-era helpers reach it (AppHelper holds it). */
public final class App {

    public static Context getContext() {
        return AppHelper.application;
    }

    public static Context getAppContext() {
        return getContext();
    }

    public static Resources getAppResources() {
        return getContext().getResources();
    }

    public static int getColorCompat(int id) {
        return ContextCompat.getColor(getContext(), id);
    }

    public static void runOnUiThread(Runnable runnable) {
        AppHelper.runOnUiThread(runnable);
    }
}
