package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in adapter for okhttp3.ResponseBody under the app's renamed members: wraps a real body, and can be subclassed. */
public class ResponseBody extends okhttp3.ResponseBody {
    public final okhttp3.ResponseBody body;

    public ResponseBody(okhttp3.ResponseBody body) {
        this.body = body;
    }

    @Override
    public okhttp3.MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public okio.BufferedSource source() {
        return body.source();
    }

    /** byteStream */
    public InputStream a() {
        return byteStream();
    }

    /** bytes */
    public byte[] b() throws IOException {
        return bytes();
    }

    /** contentLength */
    public long e() {
        return contentLength();
    }

    /** string */
    public String i() throws IOException {
        return string();
    }
}
