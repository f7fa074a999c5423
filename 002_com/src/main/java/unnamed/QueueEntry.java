package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

/** A selector event for a session's channel: the SelectionKey ops it needs (pooled). */
public class QueueEntry {

    public Session session;

    public int op;

    public static class Pool {

        public static final ConcurrentLinkedQueue<QueueEntry> entries = new ConcurrentLinkedQueue<>();

        public static QueueEntry obtain() {
            QueueEntry entry = entries.poll();
            return entry != null ? entry : new QueueEntry();
        }

        public static void recycle(QueueEntry entry) {
            entry.session = null;
            entry.op = 0;
            entries.offer(entry);
        }
    }

    public static class OpEntry {

        // Drops the pooled entries.
        public static void cancel() {
            Pool.entries.clear();
        }
    }
}
