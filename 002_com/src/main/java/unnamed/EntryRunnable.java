package unnamed;

import java.util.Map;

public final class EntryRunnable implements Runnable {
    public final Map.Entry key;
    public final EntryCallback callback;

    public EntryRunnable(Map.Entry entry, EntryCallback callback) {
        this.key = entry;
        this.callback = callback;
    }

    @Override
    public final void run() {
        EntryWriter.write(this.key, this.callback);
    }
}
