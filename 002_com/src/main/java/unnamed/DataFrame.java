/*
 * Serializes a session's first frame into a plain buffer for sealing: the target header first,
 * then whatever payload is attached.
 */
package unnamed;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/** First frame of a session: its target and first payload. Plain: [sid][1][addrType][addr][protocol][short port][payload]. */
public class DataFrame extends TunnelFrame {

    public static class Target {
        public byte addressType;
        public InetAddress address;
        public byte protocol;
        public int port;
    }

    public final Target target = new Target();

    public ByteBuffer payload;

    @Override
    public void writePlain(ByteBuffer plain) {
        plain.putShort(sessionId);
        plain.put((byte) 1);
        plain.put(target.addressType);
        plain.put(target.address.getAddress());
        plain.put(target.protocol);
        // The cast keeps the low 16 bits, so every port up to 65535 fits; 443 is written as
        // 0x01BB.
        plain.putShort((short) target.port);
        if (payload != null) {
            // Copies the payload's remaining bytes and leaves its position at its limit.
            plain.put(payload);
        }
    }
}
