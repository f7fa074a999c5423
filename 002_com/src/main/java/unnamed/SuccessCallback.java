package unnamed;

/** Told when a dialog's action has been done. */
public interface SuccessCallback {
    void onSuccess();
}
