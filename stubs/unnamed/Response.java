package unnamed;

import java.io.Closeable;

/** Stand-in adapter for okhttp3.Response under the app's renamed members; hands on to the real okhttp3. */
public class Response implements Closeable {
    public final okhttp3.Response response;

    public Response(okhttp3.Response response) {
        this.response = response;
    }

    /** code */
    public int f() {
        return response.code();
    }

    /** isSuccessful */
    public boolean u() {
        return response.isSuccessful();
    }

    /** body */
    public ResponseBody a() {
        okhttp3.ResponseBody body = response.body();
        if (body == null || body instanceof ResponseBody) {
            return (ResponseBody) body;
        }
        return new ResponseBody(body);
    }

    /** headers */
    public Headers n() {
        return new Headers(response.headers());
    }

    /** newBuilder */
    public a M() {
        return new a(response.newBuilder());
    }

    @Override
    public void close() {
        response.close();
    }

    /** okhttp3.Response.Builder */
    public static class a {
        public final okhttp3.Response.Builder builder;

        public a(okhttp3.Response.Builder builder) {
            this.builder = builder;
        }

        /** body */
        public a b(ResponseBody body) {
            builder.body(body);
            return this;
        }

        /** build */
        public Response c() {
            return new Response(builder.build());
        }
    }
}
