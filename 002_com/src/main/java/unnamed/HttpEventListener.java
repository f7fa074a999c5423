package unnamed;

/**
 * Hears a request's events: 0 error, 4 progress, 5 string body, 6 bytes, 7 file done, 8 bytes written,
 * 9 not modified, 10 response headers. BaseHttpRequest fires onEvent; implementers write onResponse.
 */
public interface HttpEventListener {

    void onResponse(BaseHttpRequest request, int event, Object data);

    default void onEvent(BaseHttpRequest request, int event, Object data) {
        onResponse(request, event, data);
    }
}
