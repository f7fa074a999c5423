/*
 * Inflates deflate-compressed data into a caller's buffer. inflateInto passes that buffer to
 * source and then to inflaterSource, looping until the Inflater has consumed the expected byte
 * count. One Inflater is kept across calls unless noContextTakeover resets it each time.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.zip.Inflater;

public final class ZlibInflater implements Closeable {
    public final boolean noContextTakeover;
    public final ByteBuffer2 source;
    public final Inflater inflater;
    public final InflaterSource inflaterSource;

    public ZlibInflater(boolean noContextTakeover) {
        this.noContextTakeover = noContextTakeover;
        this.source = new ByteBuffer2();
        // Inflater(true) expects raw deflate data with no zlib header or checksum.
        this.inflater = new Inflater(true);
        this.inflaterSource = new InflaterSource((ByteSource) this.source, this.inflater);
    }

    public final void inflateInto(ByteBuffer2 buffer) {
        Intrinsics.e(buffer, "buffer");
        // source must report zero from i0() on entry, otherwise this throws
        // IllegalArgumentException.
        if (this.source.i0() != 0L) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        // Resetting drops the Inflater's earlier history, so each call decodes on its own.
        if (this.noContextTakeover) {
            this.inflater.reset();
        }
        this.source.K(buffer);
        this.source.x(65535);
        // Target count is bytes read so far plus source.i0(); the loop repeats until getBytesRead
        // reaches it.
        long totalBytesIn = this.inflater.getBytesRead() + this.source.i0();
        do {
            this.inflaterSource.a(buffer, Long.MAX_VALUE);
        } while (this.inflater.getBytesRead() < totalBytesIn);
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        this.inflaterSource.close();
    }
}
