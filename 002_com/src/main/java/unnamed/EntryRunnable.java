package unnamed;

import java.util.Map;

public final class EntryRunnable implements Runnable {
    public final Map.Entry key;

    public EntryRunnable(Map.Entry entry, EntryCallback callback) {
        this.key = entry;
    }

    @Override
    public final void run() {
        EntryWriter.write(this.key, null);
    }
}
