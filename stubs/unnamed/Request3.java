package unnamed;

/** Stand-in adapter for okhttp3.Request under the app's renamed members; hands on to the real okhttp3. */
public class Request3 {
    public final okhttp3.Request request;

    public Request3(okhttp3.Request request) {
        this.request = request;
    }

    /** The request's endpoint (url). */
    public Endpoint k() {
        return new Endpoint(request.url());
    }

    /** okhttp3.Request.Builder */
    public static class a {
        public final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

        public a n(String url) {
            builder.url(url);
            return this;
        }

        public a l(Object tag) {
            builder.tag(tag);
            return this;
        }

        public a f(Headers headers) {
            builder.headers(headers.headers);
            return this;
        }

        public a c() {
            builder.get();
            return this;
        }

        public a h(RequestBody body) {
            builder.post(body.body);
            return this;
        }

        public a d() {
            builder.head();
            return this;
        }

        public Request3 b() {
            return new Request3(builder.build());
        }
    }
}
