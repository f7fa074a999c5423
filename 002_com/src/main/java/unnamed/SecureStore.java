package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the account's key apart from the other settings, in a private preferences file. */
public final class SecureStore {

    private static SharedPreferences prefs() {
        Context context = AppHelper.getApplication();
        return context.getSharedPreferences(context.getPackageName() + ".secure", Context.MODE_PRIVATE);
    }

    public static String get(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
