package unnamed;

/** A favorite site: its name and url (no icon is stored, so the default one shows). */
public class FavoriteItem {
    private final String name;
    private final String url;

    public FavoriteItem(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getIconUrl() {
        return null;
    }
}
