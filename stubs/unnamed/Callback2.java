package unnamed;

import java.io.IOException;

/** Stand-in adapter for okhttp3.Callback under the app's renamed types. */
public interface Callback2 {
    void onFailure(HttpCall call, IOException e);

    void onResponse(HttpCall call, Response response) throws IOException;
}
