package unnamed;

import java.nio.ByteBuffer;

/** Control of a session: type 1 FIN, 2 refused/reset, 3 close acknowledged. Plain: [sid][3][type]. */
public class ControlFrame extends TunnelFrame {

    public byte type;

    @Override
    public void writePlain(ByteBuffer plain) {
        plain.putShort(sessionId);
        plain.put((byte) 3);
        plain.put(type);
    }
}
