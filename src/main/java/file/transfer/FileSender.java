/*
 * Sends a file over UDP using PacketBuilder's format, with two runnables sharing state through
 * volatile fields. SenderTask walks the segments in order, repeatedly sending every chunk the
 * window has not seen acknowledged. AckListener marks chunks from ACK_DATA packets and raises
 * confirmed from CONFIRMATION packets. A segment ends when confirmed reaches its last global chunk
 * id; three ACK_CONFIRMATIONs then follow, and the next segment begins. terminate, reached on
 * success or failure, stops both loops and closes the socket.
 */
package file.transfer;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * Sends one file to the receiver's address in 1024-byte chunks, a segment of up to 32768 chunks
 * at a time. It sends the chunks not yet acknowledged, resends what the ACK_DATA packets leave
 * out, and moves to the next segment once the receiver confirms the segment, answering with
 * ACK_CONFIRMATION. Thirty rounds without progress fail the transfer.
 */
final class FileSender extends FileProcessor {
    /** Told how the transfer ended. */
    interface Listener {
        void onFileSendingFailed(String msg, String callID);

        void onFileSent(String callId, String filePath);
    }

    private final Listener listener;
    Thread ackThread;
    /** The last chunk id the receiver confirmed, ending a segment. */
    private volatile int confirmed = -1;

    /**
     * Segments and the window are computed once from the file's length, so a file that changes
     * size afterwards is not accounted for.
     */
    FileSender(String filePath, int localPort, InetSocketAddress address, Listener listener) {
        this.file = new File(filePath);
        this.fileName = file.getName();
        this.localPort = localPort;
        this.address = address;
        this.listener = listener;
        segmentSizes = computeSegments(file.length());
        window = new SegmentWindow(0, segmentSizes[0]);
    }

    /**
     * Closing the socket makes a blocked receive in AckListener throw, so that loop returns
     * instead of waiting for a timeout.
     */
    void terminate() {
        active = false;
        if (mSocket != null) {
            mSocket.close();
        }
    }

    private void send(byte[] packet) {
        sendData(new DatagramPacket(packet, packet.length, address));
    }

    /**
     * Runs the whole send on its caller's thread and reports the result through the listener,
     * unless terminate has already cleared active.
     */
    final class SenderTask implements Runnable {
        private final File source;

        SenderTask(File source) {
            this.source = source;
        }

        @Override
        public void run() {
            byte[] chunk = new byte[1024];
            try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
                for (segmentIndex = 0; segmentIndex < segmentSizes.length && active; segmentIndex++) {
                    // Chunk ids are global. For example, segment 1 of 100 chunks covers ids 32768
                    // to 32867, and the confirmation waited for is 32867.
                    int base = segmentIndex * 32768;
                    int last = base + segmentSizes[segmentIndex] - 1;
                    window.resize(segmentIndex, segmentSizes[segmentIndex]);
                    int idle = 0;
                    // Only the receiver's confirmation ends a segment; acknowledging every chunk
                    // is not enough.
                    while (active && confirmed < last) {
                        int before = window.getRemaining();
                        if (before == 0) {
                            // Everything arrived but the confirmation: the last chunk asks again.
                            sendChunk(in, chunk, last);
                        } else {
                            window.rewind();
                            // The window walk yields indexes inside the segment, and base turns
                            // each one into the global id used on the wire and by isReceived.
                            for (int index = window.getHead(); index >= 0 && active; index = window.advance()) {
                                if (!window.isReceived(base + index)) {
                                    sendChunk(in, chunk, base + index);
                                }
                            }
                        }
                        Thread.sleep(100);
                        // A round counts as idle only if no new chunk was acknowledged and no
                        // confirmation came. Progress resets the count, and 30 idle rounds of at
                        // least 100 ms each fail the transfer.
                        idle = confirmed < last && window.getRemaining() == before ? idle + 1 : 0;
                        if (idle >= 30) {
                            throw new IOException("no answer from the receiver");
                        }
                    }
                    // Three copies are sent, since any one UDP datagram can be lost and nothing
                    // acknowledges this packet.
                    for (int i = 0; i < 3; i++) {
                        send(PacketBuilder.ackConfirmation(last));
                    }
                }
                if (active) {
                    listener.onFileSent(fileName, source.getPath());
                }
            } catch (IOException | InterruptedException e) {
                Log.w("FileSender", "sending failed: " + e.getMessage());
                if (active) {
                    listener.onFileSendingFailed(e.getMessage(), fileName);
                }
            } finally {
                terminate();
            }
        }

        private void sendChunk(RandomAccessFile in, byte[] chunk, int id) throws IOException {
            // The file offset is the global id times 1024, so chunk 32768 starts at byte 33554432.
            // The long cast keeps the product from overflowing int for large files.
            in.seek((long) id * 1024);
            // Only the file's last chunk is usually shorter than 1024. A read at end of file
            // returns -1, which becomes a chunk of zero length.
            int length = Math.max(in.read(chunk), 0);
            send(PacketBuilder.data(id, chunk, length));
        }
    }

    /** Takes the receiver's acknowledgements and confirmations. */
    final class AckListener implements Runnable {
        @Override
        public void run() {
            byte[] buffer = new byte[1500];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            // Exits when active is cleared; a receive timeout just loops back to check it again.
            while (active) {
                try {
                    // The length is reset on each pass because receive shrinks it to the last
                    // datagram's size.
                    packet.setLength(buffer.length);
                    mSocket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                } catch (IOException | RuntimeException e) {
                    return;
                }
                // Anything shorter than the three-byte header is ignored.
                if (packet.getLength() < 3) {
                    continue;
                }
                int type = PacketParser.parsePayloadType(buffer);
                // The declared length is trusted no further than the bytes that actually arrived.
                int length = Math.min(PacketParser.parsePayloadLength(buffer), packet.getLength());
                if (type == PacketBuilder.ACK_DATA) {
                    for (int id : PacketParser.parseAckData(length, buffer)) {
                        if (!window.isReceived(id)) {
                            window.markReceived(id);
                        }
                    }
                } else if (type == PacketBuilder.CONFIRMATION) {
                    // Taking the maximum keeps a late, older confirmation from moving confirmed
                    // back to an earlier segment.
                    confirmed = Math.max(confirmed, PacketParser.parseConfirmation(length, buffer));
                }
            }
        }
    }
}
