package unnamed;

import java.nio.ByteBuffer;

/** Data of an open session. Plain: [sid][2][payload]. */
public class PlainFrame extends TunnelFrame {

    public ByteBuffer payload;

    @Override
    public void writePlain(ByteBuffer plain) {
        plain.putShort(sessionId);
        plain.put((byte) 2);
        plain.put(payload);
    }
}
