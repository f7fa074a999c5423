/*
 * Writes the VPN service's messages to Android's log under one fixed tag. The levels are debug,
 * info, warning or error, and error also logs a throwable's stack trace.
 */
package unnamed;

import android.util.Log;

/** Log lines of the VPN service. */
public final class VpnLog {

    public static final String TAG = "LchaService";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message, Throwable e) {
        Log.e(TAG, message, e);
    }
}
