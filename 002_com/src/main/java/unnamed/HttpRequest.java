package unnamed;

import java.util.Map;

/** The app's request: posts signed params, gets pages, downloads files; events go to its listener. */
public class HttpRequest extends BaseHttpRequest {

    public HttpRequest() {
    }

    public HttpRequest(HttpEventListener listener) {
        setListener(listener);
    }

    @Override
    public HttpRequest setListener(HttpEventListener listener) {
        super.setListener(listener);
        return this;
    }

    public HttpRequest setCallback(HttpEventListener listener) {
        return setListener(listener);
    }

    public HttpRequest setResultCallback(HttpEventListener listener) {
        return setListener(listener);
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    // Posts the params added so far together with the given ones
    public void send(String url, Map<String, String> param) {
        params.putAll(param);
        execute(false, url, 1, 0);
    }

    public void start(String url, Map<String, String> param) {
        post(url, param);
    }

    public void execute(String url, Map<String, String> param) {
        post(url, param);
    }
}
