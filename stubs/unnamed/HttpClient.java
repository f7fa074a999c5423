package unnamed;

/** Stand-in adapter for okhttp3.OkHttpClient under the app's renamed members; hands on to the real okhttp3. */
public class HttpClient implements okhttp3.Call.Factory {
    public final okhttp3.OkHttpClient client;

    public HttpClient(okhttp3.OkHttpClient client) {
        this.client = client;
    }

    /** newCall */
    public HttpCall c(Request3 request) {
        return new HttpCall(client.newCall(request.request));
    }

    @Override
    public okhttp3.Call newCall(okhttp3.Request request) {
        return client.newCall(request);
    }
}
