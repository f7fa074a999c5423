/*
 * Terminates the device side of TCP and UDP flows, keeps a Session for each flow, and forwards
 * payloads over a direct socket or as encoded frames over a ChannelSession shared with a
 * NodeManager node. run() takes each Request and builds a flow key. Direct and non-UDP requests
 * are then handled as TCP segments by flag, through connect, handleRepeatedSyn, recycleAndClose,
 * handleEof or forwardData, while tunneled UDP finds or creates its session and channel inline.
 * Reply packets are written in place into pooled buffers and offered to outputQueue. Selector
 * interest changes travel as QueueEntry items on eventQueue, each followed by a selector wakeup.
 */
package unnamed;

import android.util.Log;

import com.drarobex.main.LchaService;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.BlockingQueue;

public class RequestDispatcher implements Runnable {

    public static final String TAG = "";
    /**
     * Cleared from another thread to stop the loop; volatile so run() sees the change, and run()
     * still drains requests already queued.
     */
    public volatile boolean running = true;
    /**
     * Holds parsed Request objects; run() casts each taken element to Request.
     */
    public BlockingQueue requests;
    /**
     * Receives QueueEntry items carrying a session and the SelectionKey interest bits it now
     * needs.
     */
    public Queue eventQueue;
    /**
     * Receives finished reply packets as ByteBuffers whose position marks the end of the packet.
     */
    public BlockingQueue outputQueue;
    public LchaService service;

    /**
     * Used for the random value in 0..32767 passed when a TCP session is created.
     */
    public Random random = new Random();

    public RequestDispatcher(BlockingQueue requests, Queue eventQueue, BlockingQueue outputQueue, LchaService service) {
        this.requests = requests;
        this.eventQueue = eventQueue;
        this.outputQueue = outputQueue;
        this.service = service;
    }

    /**
     * A closeState of FIN_WAIT or null lets any type through; type 2 passes in every state. Once
     * type 1 has set CLOSE_REQUESTED, a later call with type 1 or 3 does nothing.
     */
    public static void sendPacket(Session session, RequestDispatcher dispatcher, byte packetType) {
        if (session.closeState == Session.SessionState.FIN_WAIT || session.closeState == null || packetType == 2) {
            // Nothing is sent for direct sessions, or unless the channel is open, connected,
            // writable and past its handshake and this session's opening frame has been sent.
            if (session.channel.closed || session.direct || !session.channel.handshakeDone
                    || !session.handshakeSent || !session.channel.isConnected() || session.channel.getSocket().isOutputShutdown()) {
                return;
            }

            if (DebugFlags.logTcp && session.tcp || DebugFlags.logUdp && !session.tcp) {
                AppLog.debug(TAG, session.key + Strings.decrypt("", "") + session.sessionId + Strings.decrypt("", "") + packetType);
            }

            ControlFrame frame = new ControlFrame();
            frame.sessionId = session.sessionId;
            frame.type = packetType;
            frame.channelId = session.channel.getChannelId();

            ByteBuffer sendBuffer;
            try {
                sendBuffer = frame.encode();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // Control frames are written with DEFAULT_SEQUENCE and no session, so the write is not
            // tied to a session.
            session.channel.write(sendBuffer, ChannelSession.DEFAULT_SEQUENCE, null);
            // Read interest is only requested while the channel is open; a closed channel is only
            // flushed.
            if (!session.channel.closed) {
                dispatcher.postEvent(session, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            } else {
                dispatcher.postEvent(session, SelectionKey.OP_WRITE);
            }

            // Records which control frame went out, so the guard above blocks a repeat of types 1
            // and 3.
            if (packetType == 3) {
                session.closeState = Session.SessionState.CLOSED;
            } else if (packetType == 1) {
                session.closeState = Session.SessionState.CLOSE_REQUESTED;
            } else if (packetType == 2) {
                session.closeState = Session.SessionState.REFUSED;
            }
        }
    }

    // 发送RST报文并移除会话
    public static void resetAndRemove(BlockingQueue queue, Session session, ByteBuffer buffer) {
        // Flag 4 is the TCP RST bit; the reset uses the session's current sequence and ack
        // numbers.
        enqueue(queue, session, (byte) 4, buffer, 0);
        Session.remove(session);
    }

    // 发送RST报文并关闭会话
    public static void resetAndRelease(BlockingQueue queue, Session session, ByteBuffer buffer) {
        enqueue(queue, session, (byte) 4, buffer, 0);
        // Direct sessions own their socket and close it; tunneled ones hand the session back to
        // ConnectionTracker, which holds the shared channel.
        if (session.direct) {
            session.close();
        } else {
            ConnectionTracker.getInstance().release(session);
        }
    }

    public static void enqueue(BlockingQueue queue, Session session, byte flags, ByteBuffer buffer, int payloadSize) {
        enqueueWithSeq(queue, session, 0L, flags, buffer, payloadSize);
    }

    /**
     * A seq of 0 means "acknowledge session.recvSeq", so callers that pass 0 cannot ask for an
     * explicit ack number of 0.
     */
    public static void enqueueWithSeq(BlockingQueue queue, Session session, long seq, byte flags, ByteBuffer buffer, int payloadSize) {
        session.request.writeTcpHeader(buffer, flags, session.sendSeq,
                seq == 0 ? session.recvSeq : seq, payloadSize);

        // 40 is a 20-byte IPv4 header plus a 20-byte TCP header; IPv6 headers are 20 bytes longer.
        // For example, 100 payload bytes give position 140 over IPv4 and 160 over IPv6.
        int responseSize = 40 + payloadSize;
        if (session.request.ipv6) {
            responseSize += 20;
        }
        buffer.position(responseSize);

        if (!queue.offer(buffer)) {
            AppLog.debug("", Strings.decrypt("", ""));
        }

        // The header above was already written with the old sendSeq. SYN (bit 2) and FIN (bit 1)
        // each use one sequence number, so flags 18 (SYN|ACK) or 17 (FIN|ACK) with no payload
        // advance sendSeq by exactly 1.
        if ((flags & 2) != 0) {
            session.sendSeq++;
        }

        if ((flags & 1) != 0) {
            session.sendSeq++;
        }

        // 按负载长度推进序列号
        if ((flags & 0x10) != 0) {
            session.sendSeq += payloadSize;
        }
    }

    public static void enqueueUdp(BlockingQueue queue, Session session, ByteBuffer buffer, int payloadSize) {
        session.request.writeUdpHeader(buffer, payloadSize);

        // 28 is a 20-byte IPv4 header plus an 8-byte UDP header; IPv6 adds 20 as for TCP.
        int responseSize = 28 + payloadSize;
        if (session.request.ipv6) {
            responseSize += 20;
        }
        buffer.position(responseSize);
        queue.offer(buffer);
    }

    // 回收ByteBuffer并关闭会话
    public final void recycleAndClose(Session session, ByteBuffer buffer) {
        BufferPool.release(buffer);
        if (session.direct) {
            session.close();
        } else {
            ConnectionTracker.getInstance().release(session);
        }
    }

    // 将数据经由通道发往远端
    public final void writeToRemote(Session session, long seq, ByteBuffer buffer) {
        // Tunneled data goes out in one of three forms. The first send on a channel is a
        // HandshakeFrame carrying account credentials and the flow's first DataFrame. A later
        // session's first send is a bare DataFrame with its target. After that, a session sends
        // PlainFrames with only the ids and payload.
        if (!session.direct) {
            ByteBuffer sendBuffer;
            TunnelFrame frame;

            if (!session.channel.handshakeDone) {
                // The flag is set before encoding, so every other session on this channel takes
                // the DataFrame or PlainFrame branch.
                session.channel.handshakeDone = true;

                HandshakeFrame handshakeFrame = new HandshakeFrame();
                frame = handshakeFrame;
                handshakeFrame.userId = AccountManager.getInstance().getUid();
                handshakeFrame.token = AccountManager.getInstance().getToken();
                session.channel.setClientToken(AppUtils.createClientToken());
                handshakeFrame.channelId = session.channel.getChannelId();
                handshakeFrame.handshakeData = session.channel.getHandshakeData();

                DataFrame dataFrame = new DataFrame(); // 数据帧,对传输层分组的封装
                dataFrame.sessionId = session.sessionId;
                dataFrame.channelId = session.channel.getChannelId();

                // Queries to port 53 are retargeted to LchaService.defaultDns unless the request
                // sets keepDns. Address type 1 marks IPv4 and 2 anything else; protocol 1 marks
                // TCP and 2 anything else.
                if (session.remotePort == 53 && !session.request.keepDns) {
                    // 发往53端口的DNS查询
                    dataFrame.target.addressType = (byte) (LchaService.defaultDns instanceof Inet4Address ? 1 : 2);
                    dataFrame.target.address = LchaService.defaultDns;
                } else {
                    dataFrame.target.addressType = (byte) (session.remoteAddress instanceof Inet4Address ? 1 : 2);
                    dataFrame.target.address = session.remoteAddress;
                }
                dataFrame.target.protocol = (byte) (session.request.isTcp() ? 1 : 2);
                dataFrame.target.port = session.remotePort;
                dataFrame.payload = buffer;

                handshakeFrame.dataFrame = dataFrame;
                // Marks the session as opened, so its later payloads use PlainFrame and sendPacket
                // may send control frames for it.
                session.handshakeSent = true;
            } else {
                if (!session.handshakeSent) {
                    DataFrame dataFrame = new DataFrame();
                    frame = dataFrame;
                    dataFrame.sessionId = session.sessionId;
                    dataFrame.channelId = session.channel.getChannelId();
                    dataFrame.target.protocol = (byte) (session.request.isTcp() ? 1 : 2);

                    if (session.remotePort == 53 && !session.request.keepDns) {
                        dataFrame.target.addressType = (byte) (LchaService.defaultDns instanceof Inet4Address ? 1 : 2);
                        dataFrame.target.address = LchaService.defaultDns;
                    } else {
                        dataFrame.target.addressType = (byte) (session.remoteAddress instanceof Inet4Address ? 1 : 2);
                        dataFrame.target.address = session.remoteAddress;
                    }

                    dataFrame.target.port = session.remotePort;
                    dataFrame.payload = buffer;
                    session.handshakeSent = true;
                } else {
                    PlainFrame plainFrame = new PlainFrame();
                    frame = plainFrame;
                    plainFrame.sessionId = session.sessionId;
                    plainFrame.channelId = session.channel.getChannelId();
                    plainFrame.payload = buffer;
                }
            }

            try {
                sendBuffer = frame.encode();
            } catch (Exception e) {
                e.printStackTrace();
                if (session.tcp) {
                    this.resetAndRemove(outputQueue, session, BufferPool.acquire());
                }
                return;
            }

            session.channel.write(sendBuffer, seq, session);
        } else {
            // Direct flows write the raw payload, copied into a pooled buffer and flipped so the
            // write reads from 0 to the copied length.
            ByteBuffer sendBuffer = BufferPool.acquire();
            sendBuffer.put(buffer);
            sendBuffer.flip();
            session.channel.write(sendBuffer, seq, session);
        }
    }

    public final Selector getSelector() {
        return service.getWriteSelector();
    }

    // 新连接响应
    public final void connect(String key, InetSocketAddress addr, Request request, Request.TcpHeader tcpHeader, ByteBuffer buffer) throws IOException {
        // A SYN opens a session. Tunneled flows reuse the channel ConnectionTracker holds for the
        // current node host. A direct flow always gets a new channel, with host set to the flow
        // key.
        request.prepare();
        if (tcpHeader.isSyn()) {
            // SYN
            if (DebugFlags.logTcp) {
                AppLog.debug(TAG, key + Strings.decrypt("", ""));
            }

            ChannelSession channel = null;
            String host = null;
            if (!request.isDirect()) {
                host = NodeManager.getInstance().getHost();
                channel = ConnectionTracker.getInstance().get(host);
            } else {
                host = key;
            }

            // The client's sequence number plus one becomes the number acknowledged in the SYN|ACK
            // reply.
            Session session = new Session(key, random.nextInt(32768),
                    tcpHeader.sequenceNumber, tcpHeader.sequenceNumber + 1,
                    tcpHeader.ackNumber, channel, request);
            session.direct = request.isDirect();
            session.remoteAddress = request.destinationAddress;
            session.remotePort = tcpHeader.destinationPort;
            session.host = host;
            session.outQueue = outputQueue;

            // The session is registered before connecting, so a retransmitted SYN during a slow
            // connect finds it and goes to handleRepeatedSyn.
            Session.put(key, session);

            // 没有可复用的通道时新建
            if (channel == null) {
                if (DebugFlags.logTcp) {
                    AppLog.debug(TAG, key + Strings.decrypt("", "") + session.sessionId + Strings.decrypt("", ""));
                }

                channel = new ChannelSession(host, !request.isDirect());
                session.channel = channel;
                channel.addSession(session);

                // The session takes the new channel's current id counter value as its id.
                session.sessionId = (short) channel.sessionIdCounter.get();
                service.protect(channel.socketChannel.socket()); // 保护socket,使其不经过VPN
                try {
                    channel.connect(addr);
                    ConnectionTracker.getInstance().put(session.host, session.channel); // 将连接加入连接跟踪器中
                    // When the connect is still pending, the session waits in SYN_SENT with
                    // OP_CONNECT interest and no reply is sent yet. Otherwise it answers at once
                    // with SYN|ACK (18).
                    if (!channel.finishConnect()) {
                        session.state = Session.SessionState.SYN_SENT;
                        postEvent(session, SelectionKey.OP_CONNECT);
                        BufferPool.release(buffer); // 回收Buffer
                        return;
                    }
                    session.state = Session.SessionState.SYN_RECEIVED;
                    if (DebugFlags.logTcp) {
                        AppLog.debug(TAG, key + Strings.decrypt("", "") + session.sessionId + Strings.decrypt("", ""));
                    }
                    postEvent(session, SelectionKey.OP_READ);
                    enqueue(outputQueue, session, (byte) 18, buffer, 0);
                } catch (Throwable e) {
                    if (DebugFlags.logTcp) {
                        AppLog.error(TAG, Strings.decrypt("", "") + session.sessionId + Strings.decrypt("", "") + key, e);
                    }
                    // On failure, the whole new channel is closed through SelectorLoop and nothing
                    // is sent back to the client.
                    SelectorLoop.closeSession(session.channel, outputQueue);
                    BufferPool.release(buffer);
                }
            } else {
                // A reused channel is already connected, so the SYN is answered with SYN|ACK at
                // once.
                if (DebugFlags.logTcp) {
                    AppLog.debug(TAG, key + Strings.decrypt("", "") + session.sessionId + Strings.decrypt("", "") + session.sessionId);
                }
                session.state = Session.SessionState.SYN_RECEIVED;
                enqueue(outputQueue, session, (byte) 18, buffer, 0);
            }
        } else { // not syn
            // A non-SYN segment for an unknown flow is refused as TCP resets are built. An ACK
            // gets RST with its ack number as the sequence. Other segments get RST|ACK (20)
            // acknowledging sequence+1. An incoming RST is dropped.
            if (tcpHeader.isAck()) {
                AppLog.debug(TAG, key + Strings.decrypt("", "") + tcpHeader.flags + Strings.decrypt("", "") + tcpHeader.sequenceNumber + Strings.decrypt("", "") + tcpHeader.ackNumber);
                request.writeTcpHeader(buffer, (byte) 4, tcpHeader.ackNumber, 0, 0);
            } else if (!tcpHeader.isRst()) {
                AppLog.debug(TAG, key + Strings.decrypt("", "") + tcpHeader.flags + Strings.decrypt("", "") + tcpHeader.sequenceNumber + Strings.decrypt("", "") + tcpHeader.ackNumber);
                request.writeTcpHeader(buffer, (byte) 20, 0, tcpHeader.sequenceNumber + 1, 0);
            } else {
                BufferPool.release(buffer);
                return;
            }
            // This buffer is offered as the header writer left it; enqueueWithSeq is not used
            // here.
            outputQueue.offer(buffer);
        }
    }

    /**
     * Runs as the channel's client-close listener and sends control type 2, which sendPacket
     * accepts in any closeState.
     */
    public final void onClientClose(Session session, Session closedSession) {
        Log.e(TAG, Strings.decrypt("", "") + session.sessionId + Strings.decrypt("", ""));
        sendPacket(closedSession, this, (byte) 2);
    }

    public final void forwardData(Session session, Request.TcpHeader tcpHeader, ByteBuffer payloadBuffer, ByteBuffer buffer) {
        // The payload runs from position to limit; the payload buffer itself is released by run(),
        // not here.
        int remainingBytes = payloadBuffer.limit() - payloadBuffer.position();
        // The first ACK after SYN|ACK completes the handshake. It also sets remoteClosed, which
        // makes handleEof answer a later client FIN with ACK and control type 1 rather than
        // FIN|ACK.
        if (session.state == Session.SessionState.SYN_RECEIVED) {
            session.state = Session.SessionState.ESTABLISHED;
            if (DebugFlags.logTcp) {
                AppLog.debug(TAG, session.key + Strings.decrypt("", "") + session.sessionId + Strings.decrypt("", ""));
            }
            session.remoteClosed = true;
        } else if (session.state == Session.SessionState.LAST_ACK) {
            if (DebugFlags.logTcp) {
                AppLog.debug(TAG, session.key + Strings.decrypt("", "") + session.sessionId + Strings.decrypt("", ""));
            }
            recycleAndClose(session, buffer);
            return;
        } else if (session.state == Session.SessionState.FIN_WAIT_1) {
            session.state = Session.SessionState.FIN_WAIT_2;
            if (DebugFlags.logTcp) {
                AppLog.debug(TAG, session.key + Strings.decrypt("", "") + session.sessionId + Strings.decrypt("", ""));
            }
            BufferPool.release(buffer);
            return;
        }

        // A pure ACK carries nothing to forward.
        if (remainingBytes == 0) {
            if (DebugFlags.logTcp) {
                AppLog.debug(TAG, session.key + Strings.decrypt("", "") + session.sessionId + Strings.decrypt("", ""));
            }
            BufferPool.release(buffer);
            return;
        }

        if (DebugFlags.logTcp) {
            AppLog.debug(TAG, session.key + Strings.decrypt("", "") + session.sessionId +
                    Strings.decrypt("", "") + remainingBytes + Strings.decrypt("", "") + tcpHeader.sequenceNumber);
        }

        // The sequence passed on is the byte after this segment; for example seq 1000 with 200
        // bytes gives 1200.
        this.writeToRemote(session, tcpHeader.sequenceNumber + remainingBytes, payloadBuffer);
        // The listener is set once per tunneled channel, on the first session that forwards data.
        // It then calls onClientClose for whichever session the channel reports.
        if (!(session.direct || session.channel.clientCloseListener != null)) {
            session.channel.setOnClientCloseListener((closedSession) -> this.onClientClose(session, closedSession));
        }

        if (session.channel.closed) {
            postEvent(session, SelectionKey.OP_WRITE);
        } else {
            postEvent(session, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        }

        session.lastAck = tcpHeader.ackNumber;
        BufferPool.release(buffer);
    }

    public final void handleRepeatedSyn(Session session, Request.TcpHeader tcpHeader, ByteBuffer buffer) {
        // In SYN_SENT the upstream connect is still pending, so a retransmitted SYN only refreshes
        // the expected sequence. In any other state a new SYN on a live flow gets a reset.
        if (session.state == Session.SessionState.SYN_SENT) {
            if (DebugFlags.logTcp) {
                AppLog.debug(TAG, session.key + Strings.decrypt("", "") + session.sessionId + Strings.decrypt("", ""));
            }
            session.recvSeq = tcpHeader.sequenceNumber + 1;
            BufferPool.release(buffer);
        }else{
            if (DebugFlags.logTcp){
                AppLog.debug(TAG, session.key + Strings.decrypt("", "") + session.sessionId + Strings.decrypt("", ""));
            }
            RequestDispatcher.resetAndRelease(outputQueue, session, buffer);
        }
    }

    /**
     * A FIN uses one sequence number, hence recvSeq = sequence+1; the ACK and FIN|ACK replies
     * acknowledge it.
     */
    public final void handleEof(Session session, Request.TcpHeader tcpHeader, ByteBuffer buffer) {
        // FIN
        session.recvSeq = tcpHeader.sequenceNumber + 1;
        session.lastAck = tcpHeader.ackNumber;
        // Outside FIN_WAIT_2, and outside FIN_WAIT_1 with an ACK, the client is closing first. An
        // established session sends only an ACK and control type 1. Otherwise the first FIN moves
        // the session to LAST_ACK with FIN|ACK (17), and a repeated FIN is dropped.
        if ((session.state != Session.SessionState.FIN_WAIT_2) && !(session.state == Session.SessionState.FIN_WAIT_1 && tcpHeader.isAck())) {
            if (session.remoteClosed) {
                if (DebugFlags.logTcp) {
                    AppLog.debug(TAG, session.key + Strings.decrypt("", "") + session.sessionId + Strings.decrypt("", ""));
                }
                session.state = Session.SessionState.CLOSE_WAIT;
                RequestDispatcher.enqueue(outputQueue, session, (byte) 16, buffer, 0);
                sendPacket(session, this, (byte) 1);
            } else if (session.state != Session.SessionState.LAST_ACK) {
                if (DebugFlags.logTcp) {
                    AppLog.debug(TAG, session.key + Strings.decrypt("", "") + session.sessionId + Strings.decrypt("", ""));
                }
                session.state = Session.SessionState.LAST_ACK;
                RequestDispatcher.enqueue(outputQueue, session, (byte) 17, buffer, 0);
            } else {
                BufferPool.release(buffer);
            }
        } else {
            // Otherwise this end's FIN was already sent, so the client's FIN is acknowledged,
            // control type 3 is sent and the session is ended.
            if (DebugFlags.logTcp) {
                AppLog.debug(TAG, session.key + Strings.decrypt("", "") + session.sessionId + Strings.decrypt("", ""));
            }
            RequestDispatcher.enqueue(outputQueue, session, (byte) 16, buffer, 0);
            session.finished = true;
            sendPacket(session, this, (byte) 3);
            if (session.direct) {
                session.close();
            } else {
                ConnectionTracker.getInstance().release(session);
            }
        }
    }

    /**
     * Entries come from QueueEntry.Pool rather than new allocations. The wakeup makes a blocked
     * select return so the queued interest change is seen at once.
     */
    public void postEvent(Session session, int op) {
        QueueEntry entry = QueueEntry.Pool.obtain();
        entry.session = session;
        entry.op = op;
        eventQueue.offer(entry);
        getSelector().wakeup();
    }

    @Override
    public void run() {
        Log.i(TAG, Strings.decrypt("", ""));
        // take() blocks until a packet arrives. After running is cleared, the loop exits only once
        // the queue is empty.
        while (running || requests.size() > 0) {
            try {
                Request request = (Request) requests.take();
                ByteBuffer payload = request.payload;
                // The payload is detached from the request and released once at the end of the
                // loop.
                request.payload = null;
                Request.TcpHeader tcpHeader = request.tcpHeader;
                // The flow key is destination address, destination port, source port, then 0 for
                // TCP or 1 for UDP and 0 for direct or 1 for tunneled, joined with separators from
                // Strings.decrypt. The same ports over TCP and UDP therefore map to different
                // sessions.
                String key = new StringBuilder(request.destinationAddress.getHostAddress())
                        .append(Strings.decrypt("", "")).append(request.isTcp() ? request.tcpHeader.destinationPort : request.udpHeader.destinationPort)
                        .append(Strings.decrypt("", "")).append(request.isTcp() ? request.tcpHeader.sourcePort : request.udpHeader.sourcePort)
                        .append(request.isTcp() ? 0 : 1)
                        .append(request.isDirect() ? 0 : 1)
                        .toString();
                Session session = Session.get(key);
                // Only tunneled UDP takes the else branch; direct requests and every other non-UDP
                // request are handled here with TCP flags.
                if (request.isDirect() || !request.isUdp()) {
                    // Each branch below either sends this reply buffer or returns it to the pool.
                    ByteBuffer reply = BufferPool.acquire();
                    if (session == null) {
                        InetSocketAddress addr = request.isDirect() ? new InetSocketAddress(request.destinationAddress, tcpHeader.destinationPort) : NodeManager.getInstance().getAddress();
                        this.connect(key, addr, request, tcpHeader, reply);
                    } else if (tcpHeader.isSyn()) {
                        handleRepeatedSyn(session, tcpHeader, reply);
                    } else if (tcpHeader.isRst()) {
                        // 处理中断
                        if (DebugFlags.logTcp) {
                            AppLog.debug(TAG, session.key + Strings.decrypt("", "") + session.sessionId + Strings.decrypt("", ""));
                        }
                        recycleAndClose(session, reply);
                    } else if (tcpHeader.isFin()) {
                        handleEof(session, tcpHeader, reply);
                    } else if (tcpHeader.isAck()) {
                        //转发数据
                        forwardData(session, tcpHeader, payload, reply);
                    }
                } else {
                    // Tunneled UDP reuses the node's tracked channel when there is one. Only a
                    // newly created channel sets newConnection, which is registered in
                    // ConnectionTracker after the first write.
                    boolean newConnection = false;
                    if (session == null) {
                        if (DebugFlags.logUdp) {
                            AppLog.debug(TAG, key + Strings.decrypt("", ""));
                        }
                        ChannelSession channel = ConnectionTracker.getInstance().get(NodeManager.getInstance().getHost());
                        if (channel == null) {
                            channel = new ChannelSession(NodeManager.getInstance().getHost(), !request.isDirect());
                            service.protect(channel.socketChannel.socket());
                            channel.connect(NodeManager.getInstance().getAddress());

                            if (DebugFlags.logUdp) {
                                AppLog.debug(TAG, key + Strings.decrypt("", ""));
                            }

                            newConnection = true;
                        }

                        session = new Session(key, channel, request, request.isDirect());
                        session.remotePort = request.udpHeader.destinationPort;
                        session.remoteAddress = request.destinationAddress;
                        session.host = request.isDirect() ? key : NodeManager.getInstance().getHost();
                        session.tcp = request.isTcp();
                        session.outQueue = outputQueue;

                        Session.putUdp(key, session);
                        // prepare() runs only when the UDP session is created, not for its later
                        // datagrams.
                        request.prepare();
                    }

                    // The first datagram is written while the new channel may still be connecting,
                    // so OP_CONNECT interest is requested instead of read/write.
                    if (newConnection) {
                        this.writeToRemote(session, ChannelSession.DEFAULT_SEQUENCE, payload);
                        if (DebugFlags.logUdp) {
                            AppLog.debug(TAG, key + Strings.decrypt("", ""));
                        }
                        postEvent(session, SelectionKey.OP_CONNECT);
                        ConnectionTracker.getInstance().put(session.host, session.channel);
                    }

                    if (!newConnection) {
                        this.writeToRemote(session, ChannelSession.DEFAULT_SEQUENCE, payload);
                        if (DebugFlags.logUdp) {
                            AppLog.debug(TAG, key + Strings.decrypt("", ""));
                        }
                        postEvent(session, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                    }
                }

                // 使用完毕,回收
                BufferPool.release(payload);
            } catch (Throwable e) {
                // Any failure is caught per request, so one bad packet does not stop the
                // dispatcher thread; if it happens before the release above, that payload is not
                // returned to the pool.
                e.printStackTrace();
            }
        }
    }
}
