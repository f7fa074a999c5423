package unnamed;

/** Stand-in adapter for okhttp3.Headers under the app's renamed members; hands on to the real okhttp3. */
public class Headers {
    public final okhttp3.Headers headers;

    public Headers(okhttp3.Headers headers) {
        this.headers = headers;
    }

    /** of(name, value, ...) */
    public static Headers l(String... namesAndValues) {
        return new Headers(okhttp3.Headers.of(namesAndValues));
    }

    public int size() {
        return headers.size();
    }

    /** name(i) */
    public String g(int index) {
        return headers.name(index);
    }

    /** value(i) */
    public String m(int index) {
        return headers.value(index);
    }

    /** get(name) */
    public String d(String name) {
        return headers.get(name);
    }

    /** okhttp3.Headers.Builder */
    public static class a {
        public final okhttp3.Headers.Builder builder = new okhttp3.Headers.Builder();

        /** add */
        public a a(String name, String value) {
            builder.add(name, value);
            return this;
        }

        /** build */
        public Headers e() {
            return new Headers(builder.build());
        }
    }
}
