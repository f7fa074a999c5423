package unnamed;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** The distribution channel written into the installed APK's signing block; null if none. */
public final class ChannelProvider {
    private static final int CHANNEL_BLOCK_ID = 0x71777777;

    public static String getChannel(Context context) {
        byte[] value = FileBytesReader.read(new File(context.getApplicationInfo().sourceDir), CHANNEL_BLOCK_ID);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }
}
