/*
 * Builds one catalog entry from a JSON object and exposes its fields read-only. Every field is
 * read with an opt getter, so a missing key gives 0, false or an empty string instead of an
 * exception.
 */
package unnamed;

import org.json.JSONObject;

/** An entry of the app catalog: a site or an app (with its package), and how many tips it has. */
public class AppItem {
    private final int id;
    private final String title;
    private final String description;
    private final String iconUrl;
    private final String url;
    private final String packageName;
    private final boolean app;
    private final int count;

    /**
     * Some keys differ from the field names: desc, icon and package fill description, iconUrl and
     * packageName.
     */
    public AppItem(JSONObject o) {
        id = o.optInt("id");
        title = o.optString("title");
        description = o.optString("desc");
        iconUrl = o.optString("icon");
        url = o.optString("url");
        packageName = o.optString("package");
        app = o.optBoolean("app");
        count = o.optInt("count");
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isApp() {
        return app;
    }

    public int getCount() {
        return count;
    }
}
