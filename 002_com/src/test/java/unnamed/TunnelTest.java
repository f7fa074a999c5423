/*
 * Drives the app's tunnel end to end with hand-built IPv4 packets from DEVICE to LOOPBACK. send
 * wraps each packet in a Request on the requests queue. The RequestDispatcher and SelectorLoop run
 * on the pool and share the events queue, and packets meant for the device land in toDevice. next
 * flips each of those packets and parse checks its checksums before it is read. AccountManager,
 * NodeManager, ConnectionTracker and Session keep state between tests, so tearDown stops both
 * workers and resets them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.abilvcha.main.R;

import com.drarobex.main.LchaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Device packets through the app's tunnel (RequestDispatcher, SelectorLoop, node channel) to the node stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {

    static final byte[] DEVICE = {10, 0, 0, 2};
    static final byte[] LOOPBACK = {127, 0, 0, 1};
    /**
     * TCP flag bits: SYN 2, RST 4, ACK 16, and PSH_ACK 24 as PSH 8 plus ACK 16. The tests also
     * compare against 18 for SYN+ACK and 17 for FIN+ACK.
     */
    static final int SYN = 2, RST = 4, PSH_ACK = 24, ACK = 16;

    final LinkedBlockingQueue<Object> requests = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<Object> toDevice = new LinkedBlockingQueue<>();
    final ExecutorService threads = Executors.newCachedThreadPool();
    LchaService service;
    SelectorLoop loop;
    RequestDispatcher dispatcher;
    TunnelNode node;

    @Before
    public void setUp() throws Exception {
        AccountManager account = AccountManager.getInstance();
        account.setUid("7");
        account.setToken("token-7");
        account.setEncryptionKey("key-7");
        byte[] userKey = account.getEncryptionKeyBytes();
        // The node returns the key only for uid 7 with token-7 and null for any other pair, so the
        // tunnel must present the account set just above.
        node = new TunnelNode((user, token) -> "7".equals(user) && "token-7".equals(token) ? userKey : null);
        NodeInfo entry = new NodeInfo();
        entry.address = "/127.0.0.1:" + node.getPort();
        ArrayList<NodeInfo> nodes = new ArrayList<>();
        nodes.add(entry);
        NodeManager.getInstance().nodeList = nodes;
        // As LchaService.startVpn wires them: the write selector, the event queue between the two, the queue to the device.
        service = Robolectric.setupService(LchaService.class);
        service.setWriteSelector(Selector.open());
        loop = new SelectorLoop(toDevice, events, service);
        dispatcher = new RequestDispatcher(requests, events, toDevice, service);
        threads.submit(loop);
        threads.submit(dispatcher);
    }

    @After
    public void tearDown() throws Exception {
        // Clearing running and calling shutdownNow stops both workers before the shared singletons
        // are reset below.
        loop.running = false;
        dispatcher.running = false;
        threads.shutdownNow();
        service.getWriteSelector().close();
        ConnectionTracker.getInstance().reset();
        Session.closeAll();
        NodeManager.getInstance().resetState();
        node.close();
    }

    @Test
    public void tcpExchangeGoesThroughTheNodeAndBack() throws Exception {
        // Port 0 picks a free port. The echo thread writes back each read until the stream ends.
        ServerSocket echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        threads.submit(() -> {
            try (Socket socket = echo.accept()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = socket.getInputStream().read(buffer)) > 0; ) {
                    socket.getOutputStream().write(buffer, 0, n);
                }
            }
            return null;
        });
        int port = echo.getLocalPort();
        Request synAck = handshake(port);
        // The tunnel's SYN used one sequence number, so its data starts at synAck's sequence plus
        // 1.
        long server = synAck.tcpHeader.sequenceNumber + 1;
        // Five bytes sent at sequence 1001, so the expected acknowledgement is 1001 + 5 = 1006.
        send(tcp(port, 1001, server, PSH_ACK, "hello"));

        boolean acked = false;
        Request data = next();
        // Skips empty packets ahead of the echoed data, noting whether one of them is a bare ACK
        // of 1006.
        for (; data.payload.remaining() == 0; data = next()) {
            acked |= data.tcpHeader.flags == ACK && data.tcpHeader.ackNumber == 1006;
        }
        assertTrue("device data acknowledged once written to the node", acked);
        assertEquals(PSH_ACK, data.tcpHeader.flags);
        assertEquals(server, data.tcpHeader.sequenceNumber);
        assertEquals(1006, data.tcpHeader.ackNumber);
        assertEquals(port, data.tcpHeader.sourcePort);
        assertEquals(40000, data.tcpHeader.destinationPort);
        assertEquals("hello", text(data.payload));

        // The device closes: the node ends the target and the close comes back as FIN+ACK.
        send(tcp(port, 1006, server + 5, 17, ""));
        Request fin = next();
        // The FIN above acknowledges server + 5, covering the five echoed bytes. Its own FIN takes
        // one number, so the reply must acknowledge 1006 + 1 = 1007.
        while ((fin.tcpHeader.flags & 1) == 0) {
            fin = next();
        }
        assertEquals(17, fin.tcpHeader.flags);
        assertEquals(1007, fin.tcpHeader.ackNumber);
        echo.close();
    }

    @Test
    public void udpExchangeGoesThroughTheNodeAndBack() throws Exception {
        int port = udpEcho();
        // Device port 40001 to the echo port. l4 fills the UDP checksum over the pseudo-header
        // before ip wraps it.
        send(ip(17, DEVICE, LOOPBACK, l4(17, DEVICE, LOOPBACK, udp(40001, port, "query"))));
        Request reply = next();
        assertTrue(reply.isUdp());
        assertEquals(port, reply.udpHeader.sourcePort);
        assertEquals(40001, reply.udpHeader.destinationPort);
        assertEquals(InetAddress.getByAddress(DEVICE), reply.destinationAddress);
        assertEquals("query", text(reply.payload));
    }

    @Test
    public void refusedTargetComesBackAsReset() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        // Closing the socket leaves a port nothing listens on, so connecting to it is refused.
        closed.close();
        // The handshake still yields SYN+ACK although no target listens. The refusal only comes
        // back after data is sent, as a packet with RST alone.
        Request synAck = handshake(port);
        send(tcp(port, 1001, synAck.tcpHeader.sequenceNumber + 1, PSH_ACK, "hi"));
        Request reset = next();
        while ((reset.tcpHeader.flags & RST) == 0) {
            reset = next();
        }
        assertEquals(RST, reset.tcpHeader.flags);
        assertEquals(40000, reset.tcpHeader.destinationPort);
    }

    @Test
    public void startWithBlankAddressesEndsInTheStartFailure() {
        // The interface addresses are hidden strings (blank): the builder refuses them, the service shows its failure and stays stopped.
        service.onStartCommand(new Intent(service, LchaService.class).setAction("start"), 0, 1);
        // Runs the work posted to the main looper, so the failure toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.vpnInterface);
        assertFalse(AppHelper.isVpnRunning());
        assertEquals(service.getString(R.string.vpn_start_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void foregroundNotificationGoesOnItsChannel() {
        service.startForegroundNotification();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // getNotificationChannel returns null unless a channel with that id was created on the
        // NotificationManager.
        assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
    }

    @Test
    public void packetRules() throws Exception {
        // IPv4 TCP with 4 bytes of options: payload starts after them, padding past the IP length is cut.
        byte[] seg = tcp(40000, 80, 5, PSH_ACK, "abc", 9);
        // Four zero bytes go in after the 20-byte header. A data offset of 6 words (6 << 4 at byte
        // 12) makes the header 24 bytes, and "abc" is copied to offset 24.
        byte[] withOptions = new byte[seg.length + 4];
        System.arraycopy(seg, 0, withOptions, 0, 20);
        withOptions[12] = 6 << 4;
        System.arraycopy(seg, 20, withOptions, 24, 3);
        ByteBuffer in = ip(6, DEVICE, LOOPBACK, withOptions);
        // The IP length is 20 + 27 = 47, so the payload runs from 20 + 24 = 44 up to 47, three
        // bytes. The five bytes past that must not be read as payload.
        in.limit(in.limit() + 5);
        Request request = new Request(in);
        assertTrue(request.isTcp());
        assertFalse(request.isUdp());
        assertEquals(5, request.tcpHeader.sequenceNumber);
        assertEquals("abc", text(request.payload));

        // The reply swaps addresses and ports; checksums hold.
        request.prepare();
        ByteBuffer outBuf = ByteBuffer.allocate(100);
        // "xy" sits at 40, after 20 bytes of IP and 20 of TCP header, and writeTcpHeader fills the
        // space in front of it. Its last argument, 2, equals the length of "xy".
        outBuf.position(40);
        outBuf.put("xy".getBytes(StandardCharsets.US_ASCII));
        request.writeTcpHeader(outBuf, (byte) 17, 77, 88, 2);
        // The limit becomes 42, the end of "xy", before parse checks both checksums.
        outBuf.flip();
        Request reply = parse(outBuf);
        assertEquals(17, reply.tcpHeader.flags);
        assertEquals(80, reply.tcpHeader.sourcePort);
        assertEquals(40000, reply.tcpHeader.destinationPort);
        assertEquals(InetAddress.getByAddress(DEVICE), reply.destinationAddress);
        assertEquals("xy", text(reply.payload));

        // IPv6 UDP parses; other protocols are neither TCP nor UDP.
        ByteBuffer v6 = ByteBuffer.allocate(60);
        // IPv6 layout: version 6 in the top nibble of byte 0, payload length 12 (8 of UDP header
        // plus 4) at 4, next header 17 (UDP) at 6. The source ::1 ends at 23 and the destination
        // ::2 at 39.
        v6.put(0, (byte) 0x60).putShort(4, (short) 12).put(6, (byte) 17).put(23, (byte) 1).put(39, (byte) 2);
        // The UDP header starts at 40 with ports 53 and 5353.
        v6.putShort(40, (short) 53).putShort(42, (short) 5353).put(48, (byte) 'q');
        Request udp6 = new Request(v6);
        assertTrue(udp6.ipv6 && udp6.isUdp());
        assertEquals(5353, udp6.udpHeader.destinationPort);
        assertEquals(InetAddress.getByName("::2"), udp6.destinationAddress);
        assertFalse(new Request(ip(1, DEVICE, LOOPBACK, new byte[8])).isTcp());
    }

    // A loopback UDP server answering one datagram with itself.
    int udpEcho() throws Exception {
        DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        threads.submit(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            echo.receive(packet);
            echo.send(packet);
            echo.close();
            return null;
        });
        return echo.getLocalPort();
    }

    Request handshake(int port) throws Exception {
        // The device starts at sequence 1000, so the SYN+ACK (18) must acknowledge 1001. The
        // closing ACK acknowledges the tunnel's sequence plus 1.
        send(tcp(port, 1000, 0, SYN, ""));
        Request synAck = next();
        assertEquals(18, synAck.tcpHeader.flags);
        assertEquals(1001, synAck.tcpHeader.ackNumber);
        send(tcp(port, 1001, synAck.tcpHeader.sequenceNumber + 1, ACK, ""));
        return synAck;
    }

    void send(ByteBuffer packet) {
        requests.offer(new Request(packet));
    }

    Request next() throws Exception {
        ByteBuffer packet = (ByteBuffer) toDevice.poll(10, TimeUnit.SECONDS);
        assertNotNull("a packet to the device", packet);
        // Queued buffers have their position at the end of the written packet. flip makes that
        // span readable from 0.
        packet.flip();
        return parse(packet);
    }

    // Parses a packet to the device after checking its IP and transport checksums.
    static Request parse(ByteBuffer packet) {
        // Summing the 20-byte header, checksum included, folds to 0xFFFF when the checksum is
        // right. This assumes no IP options.
        assertEquals(0xFFFF, Request.fold(Request.sum(packet, 0, 20)));
        int length = packet.limit() - 20;
        // The pseudo-header is the addresses at 12 to 19, the protocol byte at 9 and the transport
        // length, which is everything after the 20-byte IP header.
        long pseudo = Request.sum(packet, 12, 8) + packet.get(9) + length;
        assertEquals(0xFFFF, Request.fold(pseudo + Request.sum(packet, 20, length)));
        return new Request(packet);
    }

    ByteBuffer tcp(int port, long seq, long ack, int flags, String data) {
        return ip(6, DEVICE, LOOPBACK, l4(6, DEVICE, LOOPBACK, tcp(40000, port, seq, flags, data, ack)));
    }

    static byte[] tcp(int sport, int dport, long seq, int flags, String data, long ack) {
        byte[] payload = data.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer segment = ByteBuffer.allocate(20 + payload.length);
        segment.putShort((short) sport).putShort((short) dport).putInt((int) seq).putInt((int) ack)
                .put((byte) (5 << 4)).put((byte) flags).putShort((short) 65535).putInt(0).put(payload);
        return segment.array();
    }

    static byte[] udp(int sport, int dport, String data) {
        byte[] payload = data.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer datagram = ByteBuffer.allocate(8 + payload.length);
        datagram.putShort((short) sport).putShort((short) dport).putShort((short) (8 + payload.length)).putShort((short) 0).put(payload);
        return datagram.array();
    }

    // Fills in the transport checksum (TCP at 16, UDP at 6).
    static byte[] l4(int proto, byte[] src, byte[] dst, byte[] seg) {
        ByteBuffer buffer = ByteBuffer.wrap(seg);
        long sum = Request.sum(ByteBuffer.wrap(src), 0, 4) + Request.sum(ByteBuffer.wrap(dst), 0, 4) + proto + seg.length;
        // The checksum field is still 0 while the sum is taken. Storing the complement of the
        // folded sum makes a receiver's sum fold to 0xFFFF.
        buffer.putShort(proto == 6 ? 16 : 6, (short) ~Request.fold(sum + Request.sum(buffer, 0, seg.length)));
        return seg;
    }

    static ByteBuffer ip(int proto, byte[] src, byte[] dst, byte[] l4) {
        ByteBuffer packet = ByteBuffer.allocate(BufferPool.BUFFER_SIZE);
        // 0x45 is version 4 with a 5-word header and TTL is 64. The header checksum starts at 0 so
        // it can be summed, then written at offset 10.
        packet.put((byte) 0x45).put((byte) 0).putShort((short) (20 + l4.length)).putInt(0).put((byte) 64)
                .put((byte) proto).putShort((short) 0).put(src).put(dst);
        packet.putShort(10, (short) ~Request.fold(Request.sum(packet, 0, 20)));
        packet.put(l4).flip();
        return packet;
    }

    static String text(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
