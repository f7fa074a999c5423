/*
 * Wraps one map entry and its callback so that EntryWriter.write runs on whatever thread executes
 * this task.
 */
package unnamed;

import java.util.Map;

public final class EntryRunnable implements Runnable {
    public final Map.Entry entry;
    public final EntryCallback callback;

    public EntryRunnable(Map.Entry entry, EntryCallback callback) {
        this.entry = entry;
        this.callback = callback;
    }

    @Override
    public final void run() {
        EntryWriter.write(this.entry, this.callback);
    }
}
