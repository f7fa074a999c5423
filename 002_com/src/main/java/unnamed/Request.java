/*
 * Parses an IPv4 or IPv6 packet in a ByteBuffer into its addresses, protocol and TCP or UDP
 * header, leaving the buffer positioned at the payload and limited to the packet's end. It then
 * builds reply packets in the same kind of buffer. writeTcpHeader and writeUdpHeader call
 * writeIpHeader, which fills the IP header at index 0 with the addresses swapped. They then write
 * the transport header after it and checksum it with sum and fold. The payload must already sit
 * after where the headers go.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * An IP packet read from the tun device (IPv4/IPv6 carrying TCP or UDP). After prepare() it is the
 * template of the packets written back to the device: the write methods put the headers of the
 * reply direction (source and destination swapped) in front of a payload already in place.
 */
public class Request {

    public static final int TCP = 6;

    public static final int UDP = 17;

    /**
     * Shared by every Request. writeIpHeader takes one value per IPv4 packet, and the short cast
     * wraps it to 16 bits.
     */
    public static int nextId = 0;

    public boolean ipv6;

    public int protocol;

    public InetAddress sourceAddress;

    public InetAddress destinationAddress;

    public TcpHeader tcpHeader;

    public UdpHeader udpHeader;

    public ByteBuffer payload;

    public boolean keepDns;

    public boolean dnsHandled;

    public boolean direct;

    public byte[] replySource;

    public byte[] replyDestination;

    public Request(ByteBuffer buffer) {
        int start = buffer.position();
        int available = buffer.remaining();
        // Under 20 bytes, or with an unknown version, every field stays unset, including payload,
        // so isTcp and isUdp are false.
        if (available < 20) {
            return;
        }
        // The version is the top nibble of the first byte: 0x45 gives 4.
        int version = (buffer.get(start) >> 4) & 0xF;
        int headerLength;
        int end;
        // A version-6 packet shorter than 40 bytes fails the version-4 test too and returns
        // unparsed.
        if (version == 6 && available >= 40) {
            ipv6 = true;
            headerLength = 40;
            protocol = buffer.get(start + 6) & 0xFF;
            // The IPv6 payload length excludes the fixed 40-byte header. For example, a length of
            // 32 at start 0 gives end 72.
            end = start + 40 + (buffer.getShort(start + 4) & 0xFFFF);
            sourceAddress = address(buffer, start + 8, 16);
            destinationAddress = address(buffer, start + 24, 16);
        } else if (version == 4) {
            // The IHL counts 32-bit words: 0x45 gives 5 × 4 = 20 bytes.
            headerLength = (buffer.get(start) & 0xF) * 4;
            protocol = buffer.get(start + 9) & 0xFF;
            end = start + (buffer.getShort(start + 2) & 0xFFFF);
            sourceAddress = address(buffer, start + 12, 4);
            destinationAddress = address(buffer, start + 16, 4);
        } else {
            return;
        }
        // Clamping keeps a claimed length that is longer than the data read from pushing the limit
        // past the buffer.
        end = Math.min(end, buffer.limit());
        int l4 = start + headerLength;
        // A transport header is parsed only when its minimum size fits. Otherwise both headers
        // stay null and the payload starts right after the IP header.
        if (protocol == TCP && end - l4 >= 20) {
            tcpHeader = new TcpHeader(buffer, l4);
            l4 += tcpHeader.headerLength;
        } else if (protocol == UDP && end - l4 >= 8) {
            udpHeader = new UdpHeader(buffer, l4);
            l4 += 8;
        }
        buffer.limit(end);
        // The min keeps a TCP data offset that runs past the packet from putting the position
        // beyond the limit.
        buffer.position(Math.min(l4, end));
        payload = buffer;
    }

    public static InetAddress address(ByteBuffer buffer, int offset, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = buffer.get(offset + i);
        }
        try {
            // getByAddress accepts lengths 4 and 16, which are the only ones the constructor
            // passes, so null comes only from other lengths.
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public boolean isTcp() {
        return tcpHeader != null;
    }

    public boolean isUdp() {
        return udpHeader != null;
    }

    public boolean isDirect() {
        return direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    // Readies the reply direction: replies come from the destination and go to the source.
    public void prepare() {
        // Replies travel back, so they come from the packet's destination and go to its source.
        // writeIpHeader calls this lazily if needed.
        replySource = destinationAddress.getAddress();
        replyDestination = sourceAddress.getAddress();
    }

    public void writeTcpHeader(ByteBuffer buffer, byte flags, long seq, long ack, int payloadSize) {
        // The IP header is 20 or 40 bytes, so the TCP header starts at 20 or 40 and the payload at
        // 40 or 60.
        int transport = writeIpHeader(buffer, TCP, 20 + payloadSize);
        buffer.putShort(transport, (short) tcpHeader.destinationPort);
        buffer.putShort(transport + 2, (short) tcpHeader.sourcePort);
        buffer.putInt(transport + 4, (int) seq);
        buffer.putInt(transport + 8, (int) ack);
        // A data offset of 5 words means a 20-byte header with no options.
        buffer.put(transport + 12, (byte) (5 << 4));
        buffer.put(transport + 13, flags);
        buffer.putShort(transport + 14, (short) 65535);
        // This clears the checksum and urgent pointer, so the checksum is summed over zeros before
        // it is stored at offset 16.
        buffer.putInt(transport + 16, 0);
        buffer.putShort(transport + 16, transportChecksum(buffer, transport, TCP, 20 + payloadSize));
        buffer.limit(buffer.capacity());
        // The position ends just past the packet, ready for flip. For example, IPv4 with 100
        // payload bytes gives 20 + 20 + 100 = 140.
        buffer.position(transport + 20 + payloadSize);
    }

    public void writeUdpHeader(ByteBuffer buffer, int payloadSize) {
        int transport = writeIpHeader(buffer, UDP, 8 + payloadSize);
        buffer.putShort(transport, (short) udpHeader.destinationPort);
        buffer.putShort(transport + 2, (short) udpHeader.sourcePort);
        buffer.putShort(transport + 4, (short) (8 + payloadSize));
        buffer.putShort(transport + 6, (short) 0);
        short checksum = transportChecksum(buffer, transport, UDP, 8 + payloadSize);
        // In UDP a stored checksum of 0 means "none", so a computed 0 is sent as its equivalent
        // 0xFFFF.
        buffer.putShort(transport + 6, checksum == 0 ? (short) 0xFFFF : checksum);
        buffer.limit(buffer.capacity());
        buffer.position(transport + 8 + payloadSize);
    }

    // Writes the IP header at the start of the buffer; returns where the transport header goes.
    public int writeIpHeader(ByteBuffer buffer, int protocol, int transportLength) {
        if (replySource == null) {
            prepare();
        }
        if (ipv6) {
            // Version 6, with traffic class and flow label zero. The hop limit is set to 64 below.
            buffer.putInt(0, 0x60000000);
            // The IPv6 payload length covers only the transport header and data.
            buffer.putShort(4, (short) transportLength);
            buffer.put(6, (byte) protocol);
            buffer.put(7, (byte) 64);
            putBytes(buffer, 8, replySource);
            putBytes(buffer, 24, replyDestination);
            return 40;
        }
        buffer.put(0, (byte) 0x45);
        buffer.put(1, (byte) 0);
        // The IPv4 total length adds the 20-byte header, since 0x45 means no options.
        buffer.putShort(2, (short) (20 + transportLength));
        buffer.putShort(4, (short) nextId++);
        // 0x4000 sets Don't Fragment with a fragment offset of zero.
        buffer.putShort(6, (short) 0x4000);
        buffer.put(8, (byte) 64);
        buffer.put(9, (byte) protocol);
        buffer.putShort(10, (short) 0);
        putBytes(buffer, 12, replySource);
        putBytes(buffer, 16, replyDestination);
        // The checksum field was zeroed above before summing the 20 header bytes. The folded sum
        // is then stored complemented.
        buffer.putShort(10, (short) ~fold(sum(buffer, 0, 20)));
        return 20;
    }

    public short transportChecksum(ByteBuffer buffer, int offset, int protocol, int length) {
        // The pseudo-header is both addresses plus protocol plus transport length. Sums of 16-bit
        // words give the same result for 4- and 16-byte addresses, and for lengths under 65536
        // this matches the IPv6 32-bit length field.
        long sum = sum(ByteBuffer.wrap(replySource), 0, replySource.length)
                + sum(ByteBuffer.wrap(replyDestination), 0, replyDestination.length)
                + protocol + length;
        sum += sum(buffer, offset, length);
        return (short) ~fold(sum);
    }

    public static void putBytes(ByteBuffer buffer, int offset, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            buffer.put(offset + i, bytes[i]);
        }
    }

    // Sum of 16-bit big-endian words (odd tail padded with zero).
    public static long sum(ByteBuffer buffer, int offset, int length) {
        long sum = 0;
        int i = 0;
        // An odd tail byte counts as the high byte of a word: bytes 12 34 56 sum to 0x1234 +
        // 0x5600.
        for (; i + 1 < length; i += 2) {
            sum += buffer.getShort(offset + i) & 0xFFFF;
        }
        if (i < length) {
            sum += (buffer.get(offset + i) & 0xFF) << 8;
        }
        return sum;
    }

    public static int fold(long sum) {
        // One fold can carry again, so it loops: 0x1FFFF becomes 0xFFFF + 1 = 0x10000, then
        // 0x0001.
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) sum;
    }

    /** TCP header of the packet. */
    public static class TcpHeader {
        public int sourcePort;
        public int destinationPort;
        public long sequenceNumber;
        public long ackNumber;
        public int headerLength;
        public int flags;
        public int window;

        public TcpHeader(ByteBuffer buffer, int offset) {
            sourcePort = buffer.getShort(offset) & 0xFFFF;
            destinationPort = buffer.getShort(offset + 2) & 0xFFFF;
            sequenceNumber = buffer.getInt(offset + 4) & 0xFFFFFFFFL;
            ackNumber = buffer.getInt(offset + 8) & 0xFFFFFFFFL;
            // The data offset is in 32-bit words. The floor of 20 stops an offset under 5 from
            // shrinking the header below its fixed part.
            headerLength = Math.max(20, ((buffer.get(offset + 12) >> 4) & 0xF) * 4);
            flags = buffer.get(offset + 13) & 0xFF;
            window = buffer.getShort(offset + 14) & 0xFFFF;
        }

        /**
         * Flag bits of byte 13: FIN 1, SYN 2, RST 4, ACK 16.
         */
        public boolean isFin() {
            return (flags & 1) != 0;
        }

        public boolean isSyn() {
            return (flags & 2) != 0;
        }

        public boolean isRst() {
            return (flags & 4) != 0;
        }

        public boolean isAck() {
            return (flags & 16) != 0;
        }
    }

    /** UDP header of the packet. */
    public static class UdpHeader {
        public int sourcePort;
        public int destinationPort;
        public int length;

        public UdpHeader(ByteBuffer buffer, int offset) {
            sourcePort = buffer.getShort(offset) & 0xFFFF;
            destinationPort = buffer.getShort(offset + 2) & 0xFFFF;
            // The UDP length includes the 8-byte header.
            length = buffer.getShort(offset + 4) & 0xFFFF;
        }
    }
}
