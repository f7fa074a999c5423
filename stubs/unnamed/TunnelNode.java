/*
 * Stand-in for the VPN node (a server that can't be had): a small TCP server on loopback speaking the
 * app's tunnel protocol with the app's own PacketCipher. It takes a channel's handshake (user, token,
 * client token; channel key = PacketCipher.deriveKey(user key, client token)), opens each session's
 * target (TCP or UDP), relays data both ways, and ends sessions on control frames.
 * Frames both ways: [int32 length][sealed plain]; plain = [short sessionId][byte cmd]...
 * App to node: cmd 1 open (target + data), 2 data, 3 control (1 FIN, 2 reset, 3 close ack).
 * Node to app: cmd 2 data, 3 control (1 target finished, 2 refused/reset, 3 close ack).
 */
package unnamed;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TunnelNode implements Closeable {

    /** The user key the node's account service knows for a user and token (null: unknown user). */
    public interface Accounts {
        byte[] keyOf(String userId, String token);
    }

    public final ServerSocket server;

    public final Accounts accounts;

    public TunnelNode(Accounts accounts) throws IOException {
        this.accounts = accounts;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "node-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> new Channel(socket).run(), "node-channel");
                t.setDaemon(true);
                t.start();
            } catch (IOException ignored) {
            }
        }
    }

    /** One app channel. */
    public class Channel {
        final Socket socket;
        final Map<Short, Target> targets = new ConcurrentHashMap<>();
        DataOutputStream out;
        byte[] key;

        Channel(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                out = new DataOutputStream(s.getOutputStream());
                ByteBuffer first = readFrame(in);
                String userId = getString(first);
                String token = getString(first);
                byte[] clientToken = new byte[first.get() & 0xFF];
                first.get(clientToken);
                byte[] userKey = accounts.keyOf(userId, token);
                if (userKey == null) {
                    return;
                }
                key = PacketCipher.deriveKey(userKey, clientToken);
                handle(open(first));
                while (true) {
                    handle(open(readFrame(in)));
                }
            } catch (Exception ignored) {
            } finally {
                for (Target target : targets.values()) {
                    target.close();
                }
            }
        }

        ByteBuffer readFrame(DataInputStream in) throws IOException {
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            return ByteBuffer.wrap(frame);
        }

        ByteBuffer open(ByteBuffer sealed) throws Exception {
            ByteBuffer plain = ByteBuffer.allocate(sealed.remaining());
            PacketCipher.getInstance().decrypt(sealed, plain, key);
            return plain;
        }

        void handle(ByteBuffer plain) throws IOException {
            short sid = plain.getShort();
            byte cmd = plain.get();
            Target target = targets.get(sid);
            if (cmd == 1) {
                byte[] address = new byte[plain.get() == 1 ? 4 : 16];
                plain.get(address);
                boolean tcp = plain.get() == 1;
                int port = plain.getShort() & 0xFFFF;
                target = new Target(sid);
                targets.put(sid, target);
                if (!target.open(InetAddress.getByAddress(address), port, tcp)) {
                    targets.remove(sid);
                    send(sid, (byte) 3, new byte[]{2});
                    return;
                }
                cmd = 2;
            }
            if (target == null) {
                if (cmd == 2) {
                    send(sid, (byte) 3, new byte[]{2});
                }
                return;
            }
            if (cmd == 2) {
                byte[] data = new byte[plain.remaining()];
                plain.get(data);
                target.write(data);
            } else if (cmd == 3) {
                byte type = plain.get();
                if (type == 1) {
                    target.appFinished();
                } else {
                    targets.remove(sid);
                    target.close();
                }
            }
        }

        void send(short sid, byte cmd, byte[] data) throws IOException {
            ByteBuffer plain = ByteBuffer.allocate(3 + data.length);
            plain.putShort(sid).put(cmd).put(data).flip();
            ByteBuffer sealed = ByteBuffer.allocate(plain.remaining() + 64);
            try {
                PacketCipher.getInstance().encrypt(plain, sealed, key);
            } catch (Exception e) {
                throw new IOException(e);
            }
            synchronized (this) {
                out.writeInt(sealed.position());
                out.write(sealed.array(), 0, sealed.position());
                out.flush();
            }
        }

        /** A session's target connection. */
        class Target {
            final short sid;
            Socket tcp;
            DatagramSocket udp;
            boolean appFin;
            boolean targetFin;

            Target(short sid) {
                this.sid = sid;
            }

            boolean open(InetAddress address, int port, boolean isTcp) {
                try {
                    if (isTcp) {
                        tcp = new Socket();
                        tcp.connect(new InetSocketAddress(address, port), 3000);
                    } else {
                        udp = new DatagramSocket();
                        udp.connect(address, port);
                    }
                } catch (IOException e) {
                    return false;
                }
                Thread t = new Thread(this::relay, "node-target");
                t.setDaemon(true);
                t.start();
                return true;
            }

            void write(byte[] data) throws IOException {
                if (tcp != null) {
                    tcp.getOutputStream().write(data);
                } else {
                    udp.send(new DatagramPacket(data, data.length));
                }
            }

            // Target to app, until the target ends.
            void relay() {
                byte[] buffer = new byte[8192];
                try {
                    if (tcp != null) {
                        InputStream in = tcp.getInputStream();
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            send(sid, (byte) 2, java.util.Arrays.copyOf(buffer, n));
                        }
                        targetFinished();
                    } else {
                        while (true) {
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                            udp.receive(packet);
                            send(sid, (byte) 2, java.util.Arrays.copyOf(buffer, packet.getLength()));
                        }
                    }
                } catch (IOException ignored) {
                }
            }

            synchronized void targetFinished() throws IOException {
                targetFin = true;
                send(sid, (byte) 3, new byte[]{1});
                if (appFin) {
                    ended();
                }
            }

            synchronized void appFinished() throws IOException {
                appFin = true;
                if (tcp != null) {
                    tcp.shutdownOutput();
                }
                if (targetFin || udp != null) {
                    ended();
                }
            }

            // Both sides done: acknowledge the close and forget the session.
            void ended() throws IOException {
                send(sid, (byte) 3, new byte[]{3});
                targets.remove(sid);
                close();
            }

            void close() {
                try {
                    if (tcp != null) {
                        tcp.close();
                    } else if (udp != null) {
                        udp.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }

    static String getString(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getShort() & 0xFFFF];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
