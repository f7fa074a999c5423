package unnamed;

// An entry of the Circle tab: a banner (image, link), a class (name, image, link) or a hot app (name, image, link, extra).
public class CircleItem {
    private final String name;
    private final String imageUrl;
    private final String link;
    private final String extra;

    public CircleItem(String imageUrl, String link) {
        this(null, imageUrl, link, null);
    }

    public CircleItem(String name, String imageUrl, String link) {
        this(name, imageUrl, link, null);
    }

    public CircleItem(String name, String imageUrl, String link, String extra) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.link = link;
        this.extra = extra;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }

    public String getExtra() {
        return extra;
    }
}
