package unnamed;

import java.io.IOException;

/** Stand-in adapter for okhttp3.Call under the app's renamed members; hands on to the real okhttp3. */
public class HttpCall {
    public final okhttp3.Call call;

    public HttpCall(okhttp3.Call call) {
        this.call = call;
    }

    /** enqueue */
    public void e(final Callback2 callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call c, IOException e) {
                callback.onFailure(HttpCall.this, e);
            }

            @Override
            public void onResponse(okhttp3.Call c, okhttp3.Response response) throws IOException {
                callback.onResponse(HttpCall.this, new Response(response));
            }
        });
    }

    /** execute */
    public Response a() throws IOException {
        return new Response(call.execute());
    }

    /** isCanceled */
    public boolean n() {
        return call.isCanceled();
    }

    public void cancel() {
        call.cancel();
    }
}
