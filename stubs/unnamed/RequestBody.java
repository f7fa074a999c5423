package unnamed;

import java.io.File;

/** Stand-in adapter for okhttp3.RequestBody under the app's renamed members; hands on to the real okhttp3. */
public class RequestBody {
    public final okhttp3.RequestBody body;

    public RequestBody(okhttp3.RequestBody body) {
        this.body = body;
    }

    public static RequestBody e(MediaType type, byte[] content) {
        return new RequestBody(okhttp3.RequestBody.create(content, MediaType.of(type)));
    }

    public static RequestBody d(MediaType type, String content) {
        return new RequestBody(okhttp3.RequestBody.create(content, MediaType.of(type)));
    }

    public static RequestBody c(MediaType type, File file) {
        return new RequestBody(okhttp3.RequestBody.create(file, MediaType.of(type)));
    }
}
