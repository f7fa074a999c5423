/*
 * Encodes a string as UTF-8 bytes and passes null through as null.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

public final class ByteUtils {

    public static byte[] toBytes(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }
}
