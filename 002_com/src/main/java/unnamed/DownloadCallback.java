/*
 * Receives a download's result as its file path, on success or on failure.
 */
package unnamed;

public interface DownloadCallback {
    void onSuccess(String pathName);

    void onFailed(String pathName);
}
