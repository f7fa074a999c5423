/*
 * Fills a request's parameter map with the device id, model, SDK level, language tag and app
 * version name, and leaves alone any key the caller already set.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;
import java.util.Map;

/** Adds what every API request tells the server about the device and the app. */
public final class DeviceParams {

    public static void fill(Context context, Map params) {
        // Without a context or a map there is nothing to read or fill.
        if (context == null || params == null) {
            return;
        }
        put(params, "device", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        put(params, "model", Build.MODEL);
        put(params, "os", String.valueOf(Build.VERSION.SDK_INT));
        put(params, "lang", Locale.getDefault().toLanguageTag());
        try {
            // If the app's own package can't be looked up, only the stack trace is printed; the
            // fields already added stay in the map.
            put(params, "version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void put(Map params, String key, String value) {
        // Null values are skipped and existing keys win, so a caller can override any of these
        // values.
        if (value != null && !params.containsKey(key)) {
            params.put(key, value);
        }
    }
}
