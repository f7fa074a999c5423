package unnamed;

/** Stand-in adapter for okhttp3.MultipartBody under the app's renamed members; hands on to the real okhttp3. */
public class MultipartBody extends RequestBody {
    /** multipart/form-data */
    public static final MediaType l = new MediaType(okhttp3.MultipartBody.FORM);

    public MultipartBody(okhttp3.MultipartBody body) {
        super(body);
    }

    /** okhttp3.MultipartBody.Builder */
    public static class a {
        public final okhttp3.MultipartBody.Builder builder = new okhttp3.MultipartBody.Builder();

        /** setType */
        public a f(MediaType type) {
            builder.setType(type.type);
            return this;
        }

        /** addPart */
        public a c(Headers headers, RequestBody body) {
            builder.addPart(headers.headers, body.body);
            return this;
        }

        /** addFormDataPart */
        public a b(String name, String fileName, RequestBody body) {
            builder.addFormDataPart(name, fileName, body.body);
            return this;
        }

        /** build */
        public MultipartBody e() {
            return new MultipartBody(builder.build());
        }
    }
}
