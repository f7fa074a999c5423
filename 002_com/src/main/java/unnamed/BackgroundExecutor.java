package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One shared background thread for short jobs off the UI thread. */
public final class BackgroundExecutor {
    private static final ExecutorService executor =
            Executors.newSingleThreadExecutor(StringUtils.newDaemonThreadFactory("background", true));

    public static ExecutorService getExecutor() {
        return executor;
    }
}
