/*
 * Recycles fixed 16384-byte heap buffers through a lock-free queue and caps how many sit idle.
 * pooled tracks the queue length, so the queue's size() never has to be called.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/** Pool of packet buffers shared by the tunnel threads. */
public final class BufferPool {

    public static final int BUFFER_SIZE = 16384;

    public static final int MAX_POOLED = 256;

    public static final ConcurrentLinkedQueue<ByteBuffer> pool = new ConcurrentLinkedQueue<>();

    public static final AtomicInteger pooled = new AtomicInteger();

    public static ByteBuffer acquire() {
        ByteBuffer buffer = pool.poll();
        if (buffer == null) {
            return ByteBuffer.allocate(BUFFER_SIZE);
        }
        pooled.decrementAndGet();
        // Resets position and limit but not the bytes, so a reused buffer still holds the old
        // data.
        buffer.clear();
        return buffer;
    }

    public static ByteBuffer obtain() {
        return acquire();
    }

    public static void release(ByteBuffer buffer) {
        // Keeps only buffers of exactly BUFFER_SIZE while fewer than MAX_POOLED are idle. Null,
        // other sizes and any buffer past the cap are left to the garbage collector.
        if (buffer != null && buffer.capacity() == BUFFER_SIZE && pooled.get() < MAX_POOLED) {
            pooled.incrementAndGet();
            pool.offer(buffer);
        }
    }

    public static void recycle(ByteBuffer buffer) {
        release(buffer);
    }

    public static void reset() {
        pool.clear();
        pooled.set(0);
    }
}
