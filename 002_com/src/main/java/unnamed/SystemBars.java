/*
 * Prepares a screen's window for coloured system bars. init swaps the translucent status bar for
 * bar backgrounds the window draws itself. apply sets an optional theme and one colour for both
 * bars. defaultColor reads the app's main colour.
 */
package unnamed;

import android.app.Activity;
import android.view.WindowManager;

import com.abilvcha.main.R;

/** Colours the status and navigation bars of a screen. */
public final class SystemBars {

    public static void init(Activity activity, boolean drawBarBackgrounds) {
        if (drawBarBackgrounds) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    public static void apply(Activity activity, int themeRes, int color) {
        // A themeRes of 0 keeps the current theme.
        if (themeRes != 0) activity.setTheme(themeRes);
        activity.getWindow().setStatusBarColor(color);
        activity.getWindow().setNavigationBarColor(color);
    }

    public static int defaultColor() {
        return AppHelper.getColor(R.color.main_color);
    }
}
