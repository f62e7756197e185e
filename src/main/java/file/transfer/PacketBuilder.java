/*
 * Serializes the transfer's four packet types into byte arrays sized in advance. The header writes
 * the array's final length, so each builder computes the full size before calling header. Ids use
 * a variable width, whose top bit marks a four-byte id.
 */
package file.transfer;

/**
 * Builds the transfer's packets, as PacketParser reads them: a type byte, the packet's total
 * length in two big-endian bytes, then the payload. A sequence id takes two bytes below 0x8000 and
 * four bytes with the top bit set above.
 */
final class PacketBuilder {
    static final int DATA = 1;
    static final int ACK_DATA = 2;
    static final int CONFIRMATION = 5;
    static final int ACK_CONFIRMATION = 6;

    private PacketBuilder() {
    }

    /** A DATA packet: the chunk's id and its bytes, each as a TLV. */
    static byte[] data(int id, byte[] chunk, int length) {
        byte[] idBytes = id(id);
        // The size is the header, plus a TLV for the id, plus a TLV for the data. For id 5 with
        // 1024 bytes that is 3 + 3 + 2 + 3 + 1024 = 1035, and the header holds 04 0B.
        byte[] packet = new byte[3 + 3 + idBytes.length + 3 + length];
        int at = header(packet, DATA);
        at = tlv(packet, at, 1, idBytes, idBytes.length);
        tlv(packet, at, 2, chunk, length);
        return packet;
    }

    /** An ACK_DATA packet with the first count ids. */
    static byte[] ackData(int[] ids, int count) {
        int length = 3;
        for (int i = 0; i < count; i++) {
            // The first pass only sizes the packet. Ids are packed back to back with no TLV, and
            // each one's width is read from its top bit.
            length += id(ids[i]).length;
        }
        byte[] packet = new byte[length];
        int at = header(packet, ACK_DATA);
        for (int i = 0; i < count; i++) {
            byte[] idBytes = id(ids[i]);
            System.arraycopy(idBytes, 0, packet, at, idBytes.length);
            at += idBytes.length;
        }
        return packet;
    }

    /** The receiver's CONFIRMATION of a segment, by the segment's last id. */
    static byte[] confirmation(int lastId) {
        return single(CONFIRMATION, lastId);
    }

    /** The sender's ACK_CONFIRMATION of a segment's confirmation. */
    static byte[] ackConfirmation(int lastId) {
        return single(ACK_CONFIRMATION, lastId);
    }

    private static byte[] single(int type, int id) {
        byte[] idBytes = id(id);
        byte[] packet = new byte[3 + idBytes.length];
        System.arraycopy(idBytes, 0, packet, header(packet, type), idBytes.length);
        return packet;
    }

    /**
     * For example, 5 becomes 00 05, and 36864 becomes 80 00 90 00. A two-byte id is below 0x8000,
     * so its top bit is clear, which tells the two widths apart.
     */
    private static byte[] id(int id) {
        return id < 0x8000 ? new byte[] {(byte) (id >> 8), (byte) id}
                : new byte[] {(byte) (0x80 | (id >> 24)), (byte) (id >> 16), (byte) (id >> 8), (byte) id};
    }

    /**
     * Writes the type byte and the total length in big-endian order, and returns the offset where
     * the payload starts. Lengths above 65535 do not fit in two bytes.
     */
    private static int header(byte[] packet, int type) {
        packet[0] = (byte) type;
        packet[1] = (byte) (packet.length >> 8);
        packet[2] = (byte) packet.length;
        return 3;
    }

    /**
     * Writes a type byte, a two-byte big-endian length and the value's first length bytes, then
     * returns the offset just after them.
     */
    private static int tlv(byte[] packet, int at, int type, byte[] value, int length) {
        packet[at] = (byte) type;
        packet[at + 1] = (byte) (length >> 8);
        packet[at + 2] = (byte) length;
        System.arraycopy(value, 0, packet, at + 3, length);
        return at + 3 + length;
    }
}
