/*
 * Reads string resources by name from a chosen package. An empty or null package name falls back
 * to resolvePackageName, and lookups return null instead of throwing when a name is unknown.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

public final class StringResourceReader {
    public final Resources resources;
    public final String packageName;

    public StringResourceReader(Context context, String packageName) {
        Preconditions.k(context);
        this.resources = context.getResources();
        if (TextUtils.isEmpty(packageName)) {
            this.packageName = resolvePackageName(context);
        } else {
            this.packageName = packageName;
        }
    }

    /**
     * Uses the package that owns a known string resource, or the app's own package if that
     * resource can't be found.
     */
    public static String resolvePackageName(Context context) {
        String packageName;
        try {
            packageName = context.getResources().getResourcePackageName(R.string.common_google_play_services_unknown_issue);
        } catch (Resources.NotFoundException e) {
            packageName = context.getPackageName();
        }
        return packageName;
    }

    public final String getStringResource(String name) {
        // getIdentifier returns 0 for an unknown name, which maps to null; a NotFoundException
        // afterwards gives null too.
        int resourceId = this.resources.getIdentifier(name, "string", this.packageName);
        if (resourceId == 0) {
            return null;
        }
        try {
            return this.resources.getString(resourceId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
