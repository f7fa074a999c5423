/*
 * Hides or shows the status and navigation bars together, using the API that fits the running
 * Android version.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public final class WindowUtils {

    /** Shows or hides the status and navigation bars (full-screen video). */
    public static void setSystemBarsVisible(Activity activity, boolean visible) {
        // Below API 30 the decor view's visibility flags are used. Immersive sticky lets a swipe
        // show the bars for a moment while the full-screen flags stay set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            activity.getWindow().getDecorView().setSystemUiVisibility(visible ? 0
                    : View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            return;
        }
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        // When the window gives no insets controller, the bars are left as they are.
        if (controller == null) return;
        if (visible) {
            controller.show(WindowInsets.Type.systemBars());
        } else {
            controller.hide(WindowInsets.Type.systemBars());
        }
    }
}
