package unnamed;

import android.app.Activity;
import android.view.WindowManager;

/** Shows a screen full screen (no status bar), or with it. */
public final class ScreenHelper {

    public static void apply(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
