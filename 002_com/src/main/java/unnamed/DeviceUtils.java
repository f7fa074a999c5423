package unnamed;

import android.os.Build;

public final class DeviceUtils {

    /** Whether the system WebView handles history navigation itself (Chromium WebView, KitKat on). */
    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
