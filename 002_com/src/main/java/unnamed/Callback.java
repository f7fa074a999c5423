package unnamed;

/**
 * Result of an account request. AccountManager and its callbacks report failures through
 * onError, the screens through onFailure: each forwards to the other, so an implementer
 * overrides one of the two.
 */
public interface Callback {

    void onSuccess();

    default void onError(int code, String msg) {
        onFailure(code, msg);
    }

    default void onFailure(int code, String msg) {
        onError(code, msg);
    }
}
