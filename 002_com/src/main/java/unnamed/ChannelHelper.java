package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.drarobex.main.LchaService;

/** Keeps one notification channel for the VPN service: drops channels left under other ids. */
public final class ChannelHelper {

    public static void init() {
        NotificationManager manager = AppHelper.getApplication().getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            if (!channel.getId().equals(LchaService.notificationChannelId)) {
                manager.deleteNotificationChannel(channel.getId());
            }
        }
    }
}
