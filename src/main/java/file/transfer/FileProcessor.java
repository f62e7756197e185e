/*
 * Base state and helpers for a UDP file transfer, shared by its sending and receiving sides.
 * computeSegments splits a file length into 1024-byte chunks and groups them into segments of at
 * most 32768 chunks each. sendData writes a packet through the shared mSocket, which must be set
 * first, for example by ReceiverStarter.
 */
package file.transfer;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public abstract class FileProcessor {

    protected File file;

    protected int segmentIndex = 0;
    protected DatagramPacket sendPacket;
    protected DatagramPacket receivePacket;


    protected String fileName;
    protected InetSocketAddress address;
    protected SegmentWindow window;
    protected DatagramSocket mSocket;
    /** The port this side announced, which its socket binds first. */
    protected int localPort;
    public boolean active = true;

    protected int[] segmentSizes;

    /**
     * Rounds up to whole 1024-byte chunks, so 1025 bytes gives 2. An empty file still counts as
     * one chunk, so every transfer has at least one.
     */
    protected static double countChunks(long fileLength) {
        double fileLengthDouble = fileLength / 1024.0;
        double number = Math.ceil(fileLengthDouble);
        number = number == 0.0 ? 1.0 : number;

        return number;
    }

    /**
     * For example, 40,000,000 bytes is 39062.5 chunks, rounded up to 39063. Dividing by 32768
     * gives about 1.19, rounded up to 2 segments, so the result is [32768, 6295]. A zero-length
     * file yields [1].
     */
    protected static int[] computeSegments(long fileLength) {
        Log.d("FileProcessor", "Length " + fileLength);
        double chunks = countChunks(fileLength);
        Log.d("FileProcessor", "Number of total chunks " + chunks);
        double segmentDouble = chunks / 32768.0;

        segmentDouble = Math.ceil(segmentDouble);

        segmentDouble = segmentDouble == 0.0 ? 1.0 : segmentDouble;

        int segmentCount = (int) segmentDouble;

        int[] segments = new int[segmentCount];

        for (int i = 0; i < segmentCount; i++) {
            if (i == segmentCount - 1) {
                // The last segment takes the remainder of chunks divided by 32768, or a whole
                // segment when the count is an exact multiple.
                int mod = (int) (chunks % 32768.0);

                segments[i] = mod == 0 ? 32768 : mod;
            } else {
                segments[i] = 32768;
            }

            Log.d("FileProcessor", "segment number : " + i + "  segment size : " + segments[i]);
        }

        return segments;
    }

    /**
     * Returns quietly when the packet or socket is null. An IOException from send is logged and
     * swallowed, so callers never see a failed send.
     */
    protected final void sendData(DatagramPacket packet) {
        if(packet == null || mSocket == null){
            Log.w("FileProcessor", "sendData: packet is null || mSocket is null");
            return;
        }

        try {
            Log.i("FileProcessor",
                    "Local Socket:" + mSocket.getLocalSocketAddress() + " & Remote Address: "
                            + packet.getSocketAddress().toString() + " PacketLength: " + packet.getLength());
            DatagramSocket socket = this.mSocket;
            if (socket != null) {
                socket.send(packet);
            } else {
                Log.e("FileProcessor", "Socket  null");
            }
        } catch (IOException e) {
            Log.e("FileProcessor", "Exeption in sendData " + e);
            e.printStackTrace();
        }
    }
}
