package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** What every request starts with: the network it goes out on and the tag it is logged under. */
public abstract class RequestBase {
    public NetworkState networkState;
    public String tag;

    public NetworkState getNetworkState() {
        Context context = App.getContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return new NetworkState(ConnectivityManager.TYPE_NONE);
        }
        return new NetworkState(info.getType());
    }

    public String getTag() {
        return getClass().getSimpleName();
    }
}
