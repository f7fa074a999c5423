/*
 * Wraps one non-blocking TCP socket and the state a selector loop needs around it. addSession
 * numbers each session and points it back at this connection. Outgoing data is queued as
 * WriteRequests, and incoming bytes land in one lazily allocated read buffer. setClientToken
 * derives the channel key, which also serves as the channel id. close cancels the selector key,
 * closes the socket, leaves the connection tracker, drops the sessions from the registry and
 * returns queued buffers to the pool.
 */
package unnamed;

import com.drarobex.main.LchaService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One TCP connection: to a node (isServer, carrying many sessions by 16-bit id, frames encrypted
 * with the channel key) or, for a direct session, to the destination itself (one session, raw data).
 */
public class ChannelSession {

    /**
     * Sequence value meaning no sequence number; the default sequence is this same value.
     */
    public static final long NO_SEQUENCE = -1L;

    public static final long DEFAULT_SEQUENCE = NO_SEQUENCE;

    public interface OnClientCloseListener {
        void onClientClose(Session session);
    }

    public final SocketChannel socketChannel;

    public final boolean isServer;

    /**
     * The host given at construction; nodeId starts equal to it.
     */
    public final String host;

    public String nodeId;

    public final CopyOnWriteArrayList<Session> sessions = new CopyOnWriteArrayList<>();

    /**
     * Source of session ids, incremented before each use, so the first session gets 1.
     */
    public final AtomicInteger sessionIdCounter = new AtomicInteger();

    /**
     * Uses a ConcurrentLinkedQueue so any thread can offer requests without a lock.
     */
    public final ConcurrentLinkedQueue<WriteRequest> writeQueue = new ConcurrentLinkedQueue<>();

    public SelectionKey selectionKey;

    public volatile boolean closed;

    public volatile boolean closing;

    public volatile boolean ready;

    public volatile boolean handshakeDone;

    public OnClientCloseListener clientCloseListener;

    public byte[] clientToken;

    public byte[] cipherKey;

    public ByteBuffer readBuffer;

    public long lastActive;

    /**
     * viaNode selects node mode (isServer). The socket is opened non-blocking, so connect may
     * return before the connection is up.
     */
    public ChannelSession(String host, boolean viaNode) throws IOException {
        this.host = host;
        this.nodeId = host;
        this.isServer = viaNode;
        this.socketChannel = SocketChannel.open();
        this.socketChannel.configureBlocking(false);
    }

    public boolean connect(InetSocketAddress address) throws IOException {
        if (isServer) {
            // For a node connection, nodeId becomes the address text and replaces the host given
            // at construction.
            nodeId = address.toString();
        }
        // A false result means the connection is still pending, and finishConnect must be called
        // once the socket reports it can complete.
        return socketChannel.connect(address);
    }

    public boolean finishConnect() throws IOException {
        // ready becomes true only when the connection completes; a pending connect leaves it
        // false.
        if (socketChannel.finishConnect()) {
            ready = true;
            return true;
        }
        return false;
    }

    public SelectionKey register(Selector selector, int ops, Object attachment) throws IOException {
        selectionKey = socketChannel.register(selector, ops, attachment);
        return selectionKey;
    }

    public void addSession(Session session) {
        // The id wraps through the 16-bit range: the 32768th session gets -32768, and the 65537th
        // gets 1 again. getSession returns the first match in list order.
        session.sessionId = (short) sessionIdCounter.incrementAndGet();
        session.channel = this;
        sessions.add(session);
    }

    public void removeSession(Session session) {
        sessions.remove(session);
    }

    /**
     * Does a linear scan of the copy-on-write list and returns null when no session has the id.
     */
    public Session getSession(short sessionId) {
        for (Session session : sessions) {
            if (session.sessionId == sessionId) {
                return session;
            }
        }
        return null;
    }

    // The channel key (derived from the user's key and this channel's client token) names the channel in every frame.
    public byte[] getChannelId() {
        return cipherKey;
    }

    public byte[] getCipherKey() {
        return getChannelId();
    }

    public void setClientToken(byte[] clientToken) {
        this.clientToken = clientToken;
        // The token and the key change together; before the first call both are null, so
        // getChannelId returns null.
        this.cipherKey = PacketCipher.deriveKey(AccountManager.getInstance().getEncryptionKeyBytes(), clientToken);
    }

    public byte[] getHandshakeData() {
        return clientToken;
    }

    /**
     * Only queues the request; nothing is sent on the socket here.
     */
    public void write(ByteBuffer buffer, long sequence, Session session) {
        writeQueue.offer(new WriteRequest(buffer, session, sequence));
    }

    public void queueWrite(ByteBuffer buffer, long sequence, Session session) {
        write(buffer, sequence, session);
    }

    public Queue getWriteQueue() {
        return writeQueue;
    }

    /**
     * A direct non-blocking write that may send fewer bytes than remain; the unsent rest stays
     * after the buffer's new position.
     */
    public int write(ByteBuffer buffer) throws IOException {
        return socketChannel.write(buffer);
    }

    public ByteBuffer getReadBuffer() {
        if (readBuffer == null) {
            // Allocated at 70004 bytes on first use and then kept; releaseReadBuffer only clears
            // it for reuse.
            readBuffer = ByteBuffer.allocate(70004);
        }
        return readBuffer;
    }

    public void releaseReadBuffer() {
        if (readBuffer != null) {
            readBuffer.clear();
        }
    }

    public boolean isConnected() {
        return socketChannel.isConnected();
    }

    public boolean hasSocket() {
        return socketChannel.socket() != null;
    }

    public Socket getSocket() {
        return socketChannel.socket();
    }

    public void setLastActive(long time) {
        lastActive = time;
    }

    public void setOnClientCloseListener(OnClientCloseListener listener) {
        clientCloseListener = listener;
    }

    // Closes the connection; its sessions leave the registry.
    public void close() {
        // The closed flag makes a repeated close return at once.
        if (closed) {
            return;
        }
        closed = true;
        if (selectionKey != null) {
            selectionKey.cancel();
        }
        LchaService.closeQuietly(socketChannel);
        ConnectionTracker.getInstance().remove(this);
        for (Session session : sessions) {
            // Only the global registry drops each session; this connection's own sessions list is
            // not cleared.
            Session.remove(session);
        }
        // Buffers still waiting to be written go back to the pool, which keeps only the 16384-byte
        // ones.
        for (WriteRequest request; (request = writeQueue.poll()) != null; ) {
            BufferPool.recycle(request.buffer);
        }
    }
}
