/*
 * Creates a notification channel with no badge, sound or vibration. The caller still has to
 * register it with NotificationManager before it takes effect.
 */
package unnamed;

import android.app.NotificationChannel;

/** Builds the VPN service's notification channel (Android 8+). */
public final class ChannelBuilder {

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        channel.enableVibration(false);
        return channel;
    }
}
