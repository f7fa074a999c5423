/*
 * A worker loop takes device UDP requests off a queue and sends each payload through a
 * DatagramChannel kept per flow in FlowTable. A request with no open flow gets a new connected,
 * non-blocking channel, and the request is stored with the flow. That flow is then queued on
 * registrations and the selector is woken, so UdpReplyTask registers it and reads the answers. The
 * loop shares FlowTable, the selector and the registrations queue with that reply loop.
 */
package unnamed;

import com.drarobex.main.LchaService;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Selector;
import java.util.concurrent.BlockingQueue;

/** Direct UDP out: sends each device datagram from a protected socket of its flow; UdpReplyTask reads the answers. */
public class SocketTask implements Runnable {

    public volatile boolean running = true;

    public final BlockingQueue requests;

    public final BlockingQueue registrations;

    public final Selector selector;

    public final LchaService service;

    public SocketTask(BlockingQueue requests, BlockingQueue registrations, Selector selector, LchaService service) {
        this.requests = requests;
        this.registrations = registrations;
        this.selector = selector;
        this.service = service;
    }

    @Override
    public void run() {
        // Clearing running stops the loop only after the current request. An interrupt while
        // waiting on the queue ends it at once.
        while (running) {
            Request request;
            try {
                request = (Request) requests.take();
            } catch (InterruptedException e) {
                return;
            }
            ByteBuffer payload = request.payload;
            String key = request.destinationAddress.getHostAddress() + ':' + request.udpHeader.destinationPort
                    + ':' + request.udpHeader.sourcePort;
            try {
                FlowTable.Flow flow = FlowTable.get(key);
                // A flow whose channel has closed is replaced as if it were new.
                if (flow == null || !flow.channel.isOpen()) {
                    DatagramChannel channel = DatagramChannel.open();
                    // The socket is passed to the service's protect call before it connects.
                    service.protect(channel.socket());
                    channel.connect(new InetSocketAddress(request.destinationAddress, request.udpHeader.destinationPort));
                    // Non-blocking mode is needed because the channel is registered with a
                    // Selector, and a Selector rejects blocking channels.
                    channel.configureBlocking(false);
                    // prepare() runs only for the request that opens the flow. The flow keeps that
                    // request, and UdpReplyTask builds every answer's headers from it.
                    request.prepare();
                    flow = new FlowTable.Flow(channel, request);
                    FlowTable.put(key, flow);
                    // Registration is left to the reply thread. Waking the selector makes its
                    // select() return so that its loop drains this queue.
                    registrations.offer(flow);
                    selector.wakeup();
                }
                flow.channel.write(payload);
            } catch (Exception e) {
                VpnLog.error(key, e);
                // On any failure the flow leaves the table, so the next request with the same key
                // opens a fresh channel.
                FlowTable.remove(key);
            }
            // The payload goes back to the pool after each request, whether or not it was sent.
            BufferPool.release(payload);
        }
    }
}
