package unnamed;

/** Stand-in adapter for okhttp3.MediaType under the app's renamed members; hands on to the real okhttp3. */
public class MediaType {
    public final okhttp3.MediaType type;

    public MediaType(okhttp3.MediaType type) {
        this.type = type;
    }

    /** parse: null when the text is no media type */
    public static MediaType f(String text) {
        okhttp3.MediaType type = okhttp3.MediaType.parse(text);
        return type == null ? null : new MediaType(type);
    }

    static okhttp3.MediaType of(MediaType type) {
        return type == null ? null : type.type;
    }
}
