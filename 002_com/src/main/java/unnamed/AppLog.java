/*
 * Thin wrappers over android.util.Log, where each alias routes to d or to an error overload.
 * String.valueOf turns a null message into the text null before it reaches Log.
 */
package unnamed;

import android.util.Log;

/** The app's log: debug lines and caught errors go to logcat. */
public final class AppLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    /**
     * Verbose output and the tagless error methods log under an empty tag.
     */
    public static void trace(String msg) {
        Log.v("", String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e("", String.valueOf(msg));
    }

    public static void error(String msg) {
        e(msg);
    }

    /**
     * Logs the throwable's message together with its stack trace; the method needs a non-null
     * throwable.
     */
    public static void error(Throwable t) {
        Log.e("", String.valueOf(t.getMessage()), t);
    }

    public static void logException(Throwable t) {
        error(t);
    }

    public static void error(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
