/*
 * Maps flow keys to a DatagramChannel and its originating Request in one static concurrent map.
 * Removing a flow also closes its channel, and clear removes every key that way.
 */
package unnamed;

import com.drarobex.main.LchaService;

import java.nio.channels.DatagramChannel;
import java.util.concurrent.ConcurrentHashMap;

/** Direct UDP flows (device flow key -> protected socket), shared by SocketTask and UdpReplyTask. */
public final class FlowTable {

    public static class Flow {
        public final DatagramChannel channel;
        public final Request request;

        public Flow(DatagramChannel channel, Request request) {
            this.channel = channel;
            this.request = request;
        }
    }

    public static final ConcurrentHashMap<String, Flow> flows = new ConcurrentHashMap<>();

    public static Flow get(String key) {
        return flows.get(key);
    }

    public static void put(String key, Flow flow) {
        flows.put(key, flow);
    }

    public static void remove(String key) {
        Flow flow = flows.remove(key);
        if (flow != null) {
            LchaService.closeQuietly(flow.channel);
        }
    }

    public static void clear() {
        // ConcurrentHashMap allows removal while iterating its key view, and going through remove
        // ensures each channel is closed.
        for (String key : flows.keySet()) {
            remove(key);
        }
    }
}
