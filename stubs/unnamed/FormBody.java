package unnamed;

/** Stand-in adapter for okhttp3.FormBody under the app's renamed members; hands on to the real okhttp3. */
public class FormBody extends RequestBody {

    public FormBody(okhttp3.FormBody body) {
        super(body);
    }

    /** okhttp3.FormBody.Builder */
    public static class a {
        public final okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();

        /** add */
        public a a(String name, String value) {
            builder.add(name, value);
            return this;
        }

        /** build */
        public FormBody b() {
            return new FormBody(builder.build());
        }
    }
}
