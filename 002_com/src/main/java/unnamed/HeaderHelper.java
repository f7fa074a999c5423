package unnamed;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Facts about this install and device that requests and pages use: channel, network type. */
public final class HeaderHelper {
    public static volatile String channel;

    public static void init(Application app) {
        if (channel == null) channel = ChannelProvider.getChannel(app);
    }

    /** -1 no network, 3 Wi-Fi, 1 any other connected network. */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return -1;
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 3 : 1;
    }
}
