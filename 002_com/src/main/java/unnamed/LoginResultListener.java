/*
 * Receives only whether a login attempt succeeded or failed.
 */
package unnamed;

public interface LoginResultListener {
    void onSuccess();

    void onFailure();
}
