package unnamed;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One device flow (TCP connection or UDP exchange) carried by a ChannelSession: its TCP state and
 * sequence numbers toward the device, its state toward the node (closeState), and the registry of
 * live sessions by flow key.
 */
public class Session {

    public enum SessionState {
        SYN_SENT, SYN_RECEIVED, ESTABLISHED, FIN_WAIT, FIN_WAIT_1, FIN_WAIT_2, CLOSE_WAIT, LAST_ACK,
        CLOSE_REQUESTED, CLOSED, REFUSED
    }

    public static final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();

    public String key;

    public short sessionId;

    public long sendSeq;

    public long recvSeq;

    public long lastAck;

    public volatile SessionState state;

    public volatile SessionState closeState;

    public ChannelSession channel;

    public Request request;

    public InetAddress remoteAddress;

    public int remotePort;

    public String host;

    public BlockingQueue outQueue;

    public boolean direct;

    public boolean tcp;

    public boolean handshakeSent;

    public boolean remoteClosed;

    public boolean pending;

    public volatile boolean finished;

    // A TCP session from the device's SYN (initialSeq: the device's first sequence number).
    public Session(String key, int sendSeq, long initialSeq, long recvSeq, long lastAck, ChannelSession channel, Request request) {
        this.key = key;
        this.sendSeq = sendSeq;
        this.recvSeq = recvSeq;
        this.lastAck = lastAck;
        this.request = request;
        this.tcp = request.isTcp();
        if (channel != null) {
            channel.addSession(this);
        }
    }

    // A UDP session on a channel.
    public Session(String key, ChannelSession channel, Request request, boolean direct) {
        this.key = key;
        this.request = request;
        this.direct = direct;
        this.tcp = request.isTcp();
        if (channel != null) {
            channel.addSession(this);
        }
    }

    public static Session get(String key) {
        return sessions.get(key);
    }

    public static void put(String key, Session session) {
        sessions.put(key, session);
    }

    public static void putUdp(String key, Session session) {
        put(key, session);
    }

    public static void remove(Session session) {
        sessions.remove(session.key, session);
    }

    public static void reset(Session session) {
        remove(session);
    }

    public static void closeAll() {
        for (Session session : sessions.values()) {
            session.close();
        }
        sessions.clear();
    }

    // Ends the session: out of the registry and off its channel; a direct session owns its channel.
    public void close() {
        remove(this);
        finished = true;
        ChannelSession c = channel;
        if (c != null) {
            c.removeSession(this);
            if (direct) {
                c.close();
            }
        }
    }
}
