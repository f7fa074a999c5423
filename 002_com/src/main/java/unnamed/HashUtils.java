/*
 * Computes MD5 digests and writes each byte as two lower-case hex digits, giving a 32-character
 * string.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests as lower-case hex. */
public final class HashUtils {

    public static String hash(String text) {
        // Text is encoded as UTF-8 first; null text throws.
        return hash(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String hash(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required in every Java platform, so its absence is treated as an
            // unrecoverable state.
            throw new IllegalStateException(e);
        }
    }
}
