package unnamed;

import java.nio.ByteBuffer;

/**
 * A frame the app sends to the node: [int32 length][body]. The body is the frame's plain part
 * sealed by PacketCipher with channelId (the channel key). Plain parts start [short sessionId][byte cmd]:
 * cmd 1 opens a session (DataFrame), 2 carries data (PlainFrame), 3 is a control (ControlFrame).
 */
public abstract class TunnelFrame {

    public static final ThreadLocal<ByteBuffer> scratch = ThreadLocal.withInitial(() -> ByteBuffer.allocate(70000));

    public short sessionId;

    public byte[] channelId;

    // Writes the plain part of the frame.
    public abstract void writePlain(ByteBuffer plain);

    public ByteBuffer encode() throws Exception {
        ByteBuffer out = BufferPool.acquire();
        out.position(4);
        seal(out);
        out.putInt(0, out.position() - 4);
        out.flip();
        return out;
    }

    public void seal(ByteBuffer out) throws Exception {
        ByteBuffer plain = scratch.get();
        plain.clear();
        writePlain(plain);
        plain.flip();
        PacketCipher.getInstance().encrypt(plain, out, channelId);
    }
}
