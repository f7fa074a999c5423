package unnamed;

/** Stand-in adapter for okhttp3.HttpUrl under the app's renamed members: where a request goes. */
public class Endpoint {
    public final okhttp3.HttpUrl url;

    public Endpoint(okhttp3.HttpUrl url) {
        this.url = url;
    }

    /** The host (a literal IP where the url names one). */
    public String h() {
        return url.host();
    }

    /** host:port */
    public String d() {
        return url.host() + ":" + url.port();
    }
}
