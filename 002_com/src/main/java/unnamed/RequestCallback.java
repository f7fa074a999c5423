package unnamed;

import okhttp3.Request;
import okhttp3.Response;

/**
 * A request's hooks: onRequest / onResponse(Response) as each network hop goes out and comes back
 * (fired by HttpLogger's client), onRequestStatus for the request's events (as an HttpEventListener).
 */
public interface RequestCallback extends HttpEventListener {

    default void onRequest(Request request) {
    }

    default void onResponse(Response response) {
    }

    default void onRequestStatus(BaseHttpRequest request, int event, Object data) {
    }

    @Override
    default void onResponse(BaseHttpRequest request, int event, Object data) {
        onRequestStatus(request, event, data);
    }
}
