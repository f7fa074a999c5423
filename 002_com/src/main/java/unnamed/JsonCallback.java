package unnamed;

import org.json.JSONObject;

/**
 * Result of a server answer read by StringUtils.parseJsonResponse: the data object on success,
 * else the code and message. Callers report failures through onFailure, which hands them on
 * to onError; an implementer overrides one of the two.
 */
public interface JsonCallback {

    void onSuccess(JSONObject data);

    default void onError(int code, String msg) {
    }

    default void onFailure(int code, String msg) {
        onError(code, msg);
    }
}
