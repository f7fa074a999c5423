package unnamed;

import java.nio.ByteBuffer;

/** A frame waiting in a channel's write queue; sequence is the device's next byte it acknowledges, or NO_SEQUENCE. */
public class WriteRequest {

    public final ByteBuffer buffer;

    public final Session session;

    public final long sequence;

    public WriteRequest(ByteBuffer buffer, Session session, long sequence) {
        this.buffer = buffer;
        this.session = session;
        this.sequence = sequence;
    }
}
