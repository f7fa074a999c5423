/*
 * Finds the zip end-of-central-directory record and reads the 24-byte footer that sits just before
 * the central directory. After checking the footer's size and magic, it walks the length-prefixed
 * ID-value pairs and returns the first value whose id matches. Any I/O error, bad length or
 * out-of-range offset yields null.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Reads one ID-value pair out of an APK's signing block (the block before the zip central directory). */
public final class FileBytesReader {
    private static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    /** The value stored under id, or null if the file has no signing block or no such pair. */
    public static byte[] read(File apk, int id) {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long centralDir = centralDirectoryOffset(file);
            if (centralDir < 24) return null;
            ByteBuffer footer = readAt(file, centralDir - 24, 24);
            long blockSize = footer.getLong(0);
            byte[] magic = new byte[16];
            footer.position(8);
            footer.get(magic);
            // The size must cover at least the footer and leave room for the block's leading
            // 8-byte size copy.
            if (!java.util.Arrays.equals(magic, MAGIC) || blockSize < 24 || blockSize > centralDir - 8) return null;
            // Pairs run from the end of the leading size field up to the footer: with the
            // directory at 1000 and size 100, that is bytes 900 to 975.
            ByteBuffer pairs = readAt(file, centralDir - blockSize, (int) (blockSize - 24));
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                // Each pair needs at least its 4-byte id and must fit in what remains; otherwise
                // the whole block counts as malformed.
                if (length < 4 || length > pairs.remaining()) return null;
                int pairId = pairs.getInt();
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                if (pairId == id) return value;
            }
            return null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static long centralDirectoryOffset(RandomAccessFile file) throws IOException {
        long size = file.length();
        // The end record is 22 bytes plus a comment of at most 65535, so only that tail is
        // scanned, backwards.
        int scan = (int) Math.min(size, 22 + 0xFFFF);
        ByteBuffer tail = readAt(file, size - scan, scan);
        for (int i = scan - 22; i >= 0; i--) {
            // The offset at +16 is an unsigned 32-bit field, hence the mask.
            if (tail.getInt(i) == 0x06054b50) return tail.getInt(i + 16) & 0xFFFFFFFFL;
        }
        return -1;
    }

    private static ByteBuffer readAt(RandomAccessFile file, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
