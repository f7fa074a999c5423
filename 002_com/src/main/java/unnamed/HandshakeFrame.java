package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * First frame on a channel: who the user is and the channel's client token in the clear, then the
 * first session's DataFrame sealed with the channel key. Body: [short n][userId][short n][token]
 * [byte n][handshakeData][sealed DataFrame plain].
 */
public class HandshakeFrame extends TunnelFrame {

    public String userId;

    public String token;

    public byte[] handshakeData;

    public DataFrame dataFrame;

    @Override
    public void writePlain(ByteBuffer plain) {
        dataFrame.writePlain(plain);
    }

    @Override
    public void seal(ByteBuffer out) throws Exception {
        putString(out, userId);
        putString(out, token);
        out.put((byte) handshakeData.length);
        out.put(handshakeData);
        super.seal(out);
    }

    public static void putString(ByteBuffer out, String text) {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        out.putShort((short) bytes.length);
        out.put(bytes);
    }
}
