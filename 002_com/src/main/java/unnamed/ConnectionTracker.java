package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/** The open channels by host (node host, or the flow key of a direct session). */
public class ConnectionTracker {

    public static final ConnectionTracker instance = new ConnectionTracker();

    public final ConcurrentHashMap<String, ChannelSession> channels = new ConcurrentHashMap<>();

    public static ConnectionTracker getInstance() {
        return instance;
    }

    public static String keyOf(String host) {
        return host == null ? "" : host;
    }

    // A channel still usable for new sessions, else null.
    public ChannelSession get(String host) {
        ChannelSession channel = channels.get(keyOf(host));
        if (channel != null && (channel.closed || channel.closing)) {
            channels.remove(keyOf(host), channel);
            return null;
        }
        return channel;
    }

    public void put(String host, ChannelSession channel) {
        if (channel != null) {
            channels.put(keyOf(host), channel);
        }
    }

    public void remove(ChannelSession channel) {
        channels.remove(keyOf(channel.host), channel);
    }

    // Ends a session on its channel; a node still holding it is told (via the channel's listener).
    public void release(Session session) {
        ChannelSession channel = session.channel;
        boolean told = session.finished;
        session.close();
        if (!told && channel != null && channel.clientCloseListener != null && !channel.closed) {
            channel.clientCloseListener.onClientClose(session);
        }
    }

    public void onSessionClosed(Session session) {
        release(session);
    }

    public void reset() {
        for (ChannelSession channel : channels.values()) {
            channel.close();
        }
        channels.clear();
    }
}
