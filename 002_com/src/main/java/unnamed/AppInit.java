package unnamed;

import android.content.Context;

/** Start-up of a secondary process: it takes the channel the main process reads. */
public final class AppInit {

    public static void init(Context context, String channel) {
        HeaderHelper.channel = channel;
    }
}
