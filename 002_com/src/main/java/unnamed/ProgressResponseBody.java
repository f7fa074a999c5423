/*
 * Wraps an OkHttp response body so that reading it reports progress. Content type and length are
 * taken from the wrapped body. The source is wrapped once in a forwarding source that adds each
 * chunk's byte count to a running total and sends the listener event 4 with a ProgressEvent
 * holding that total and the body's length.
 */
package unnamed;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/** A response body that tells the request's listener (event 4) how much of it has been read. */
public class ProgressResponseBody extends ResponseBody {
    public final ResponseBody body;
    public final HttpEventListener listener;
    public final BaseHttpRequest request;
    public BufferedSource source;
    public long bytesRead;

    public ProgressResponseBody(ResponseBody body, HttpEventListener listener, BaseHttpRequest request) {
        this.body = body;
        this.listener = listener;
        this.request = request;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        // The source is built lazily and only once, so repeated source() calls share one stream
        // and one running total.
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(body.source()) {
                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long n = super.read(sink, byteCount);
                    if (n > 0) {
                        bytesRead += n;
                    }
                    // The event fires on every read, including the final -1 at end of stream, when
                    // the total stays the same.
                    if (listener != null) {
                        listener.onEvent(request, 4, new ProgressEvent(bytesRead, contentLength()));
                    }
                    return n;
                }
            });
        }
        return source;
    }
}
