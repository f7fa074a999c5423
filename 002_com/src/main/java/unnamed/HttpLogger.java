/*
 * Holds one lazily built OkHttpClient whose network interceptor copies each request's URL into the
 * RequestLog found in the request's tag. The interceptor also forwards the request and its
 * response to that log's callback. The other methods only write to the Android log under one tag:
 * warnings for errors and reports, debug lines for normal entries and the final summary.
 */
package unnamed;

import android.util.Log;

import okhttp3.OkHttpClient;

/** The requests' shared client and their log: what each request did and how it failed. */
public final class HttpLogger {
    public static final String TAG = "HttpLogger";
    public static OkHttpClient client;

    // One client for all requests; each network hop tells its request's RequestLog.callback
    public static synchronized OkHttpClient getClient(RequestLog log) {
        if (client == null) {
            // A network interceptor runs once per network hop, so after a redirect the log holds
            // the last URL and the callback hears every hop.
            client = new OkHttpClient.Builder().addNetworkInterceptor(chain -> {
                okhttp3.Request request = chain.request();
                RequestLog tagged = request.tag() instanceof RequestLog ? (RequestLog) request.tag() : null;
                if (tagged != null) {
                    tagged.url = request.url().toString();
                    if (tagged.callback != null) {
                        tagged.callback.onRequest(request);
                    }
                }
                // The callback sees the response before it is returned up the chain.
                okhttp3.Response response = chain.proceed(request);
                if (tagged != null && tagged.callback != null) {
                    tagged.callback.onResponse(response);
                }
                return response;
            }).build();
        }
        return client;
    }

    public static void register(String tag) {
        Log.v(TAG, "request " + tag);
    }

    public static void log(long id, boolean error, String message) {
        if (error) {
            Log.w(TAG, "#" + id + " " + message);
        } else {
            Log.d(TAG, "#" + id + " " + message);
        }
    }

    public static void report(int kind, String url, String detail, String ip, String host, Throwable e) {
        Log.w(TAG, kind + " " + url + " " + host + "/" + ip + " " + detail, e);
    }

    /**
     * The report overloads take host, url and ip in different parameter orders, so each call must
     * match its signature.
     */
    public static void report(int kind, String ip, String url, String host, String message) {
        Log.w(TAG, kind + " " + url + " " + host + "/" + ip + " " + message);
    }

    public static void report(int kind, int code, String host, String url, String ip) {
        Log.w(TAG, kind + " " + url + " " + host + "/" + ip + " http " + code);
    }

    public static void submit(RequestLog log) {
        // Elapsed time runs from startTime to the moment of this call.
        Log.d(TAG, "#" + log.id + " " + log.url + " code " + log.responseCode + " size " + log.responseSize
                + " flags " + log.flags + " " + (System.currentTimeMillis() - log.startTime) + "ms");
    }
}
