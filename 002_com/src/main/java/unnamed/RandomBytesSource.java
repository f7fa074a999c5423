/*
 * Gives each thread its own reusable 12-byte array, created on first use. shutdown swaps in a new
 * ThreadLocal, so later calls get fresh arrays.
 */
package unnamed;

/** Per-thread buffers for random nonces (12 bytes); shutdown drops them. */
public final class RandomBytesSource {

    public static final int SIZE = 12;

    public static volatile ThreadLocal<byte[]> buffers = new ThreadLocal<>();

    public static byte[] threadBuffer() {
        ThreadLocal<byte[]> local = buffers;
        byte[] bytes = local.get();
        if (bytes == null) {
            bytes = new byte[SIZE];
            local.set(bytes);
        }
        return bytes;
    }

    public static void shutdown() {
        buffers = new ThreadLocal<>();
    }
}
