/*
 * Static entry point returning a fresh builder for measurement DeletionRequest objects.
 */
package unnamed;

import android.adservices.measurement.DeletionRequest;

public abstract class DeletionRequests {
    public static DeletionRequest.Builder newBuilder() {
        return new DeletionRequest.Builder();
    }
}
