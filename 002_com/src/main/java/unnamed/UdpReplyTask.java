/*
 * Runs the receiving half of direct UDP on one selector thread. Each pass waits in select(),
 * registers for reading any flows SocketTask queued, and handles every readable key. A read puts
 * one datagram into a pooled buffer, just after room left for the IP and UDP headers. The flow's
 * stored request fills in those headers, and the buffer is queued on outQueue for the device. The
 * selector and registrations queue are shared with SocketTask, which wakes the selector after
 * queueing a flow.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;

/** Direct UDP in: reads the answers on SocketTask's flows and writes them to the device as UDP packets. */
public class UdpReplyTask implements Runnable {

    public volatile boolean running = true;

    public final BlockingQueue outQueue;

    public final BlockingQueue registrations;

    public final Selector selector;

    public UdpReplyTask(BlockingQueue outQueue, BlockingQueue registrations, Selector selector) {
        this.outQueue = outQueue;
        this.registrations = registrations;
        this.selector = selector;
    }

    @Override
    public void run() {
        while (running) {
            try {
                // Registration happens here, after select() returns, because registering from
                // another thread could wait on a select in progress.
                selector.select();
                for (FlowTable.Flow flow; (flow = (FlowTable.Flow) registrations.poll()) != null; ) {
                    // A flow whose channel closed before this thread reached it is skipped.
                    if (flow.channel.isOpen()) {
                        flow.channel.register(selector, SelectionKey.OP_READ, flow);
                    }
                }
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    // The selector never clears its selected set, so a key left there would be
                    // handled again on the next pass.
                    keys.remove();
                    if (key.isValid() && key.isReadable()) {
                        read((FlowTable.Flow) key.attachment(), key);
                    }
                }
            } catch (ClosedSelectorException e) {
                // A closed selector ends the loop. Any other error is logged and the loop goes on.
                return;
            } catch (Exception e) {
                VpnLog.error(e.toString(), e);
            }
        }
    }

    public void read(FlowTable.Flow flow, SelectionKey key) {
        ByteBuffer buffer = BufferPool.acquire();
        // 28 is a 20-byte IPv4 header plus an 8-byte UDP header, and 48 is a 40-byte IPv6 header
        // plus 8. The datagram lands after this gap so the headers can be written in front without
        // a copy.
        int offset = flow.request.ipv6 ? 48 : 28;
        buffer.position(offset);
        try {
            int length = flow.channel.read(buffer);
            // When the read gives no bytes, the buffer goes back to the pool and nothing is sent.
            if (length > 0) {
                flow.request.writeUdpHeader(buffer, length);
                // The buffer now belongs to whoever drains outQueue, so it is not released here.
                outQueue.offer(buffer);
                return;
            }
        } catch (Exception e) {
            // Cancelling the key stops the selector from reporting this channel again.
            key.cancel();
            VpnLog.error(e.toString(), e);
        }
        BufferPool.release(buffer);
    }
}
