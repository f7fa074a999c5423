package unnamed;

import android.app.Application;

/** Tamper check: a hooked or proxied app context, or a hooking framework loaded into the app. */
public final class AppGuard {
    private static Application application;

    public static void attach(Application app) {
        application = app;
    }

    public static boolean isTampered() {
        return StringUtils.isContextProxied(application) || StringUtils.isSystemClassPresent()
                || StringUtils.isAppClassPresent() || StringUtils.isAppClassPresentAlt();
    }
}
