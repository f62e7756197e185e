/*
 * Receives one file over UDP in segments of numbered chunks. Each chunk is written at its offset
 * in a local file, and the sender is answered with batched acks and per-segment confirmations.
 * start launches a keep-alive thread that resends a two-byte packet every 50 ms until the first
 * datagram arrives or a 5 second timer stops it. PacketReceiver then loops on the socket, moving
 * through segments as the sender confirms them. It reports success or failure through
 * ReceiveCallback before closing the file and the socket. running gates only the keep-alive loop,
 * while active and complete gate the receive loop.
 */
package file.transfer;

import android.os.Environment;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.AppContextProvider;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Timer;

public final class FileReceiver extends FileProcessor {
    private ReceiveCallback listener;

    /**
     * Counts newly marked chunks, not bytes. updateProgress divides it by countChunks(fileSize).
     */
    private double bytesReceived = 0;
    private long fileSize;
    private int lastPercent = 0;
    Thread receiverThread = null;
    public boolean complete = false;
    /**
     * Counts consecutive receive timeouts. Any successful receive resets it, and the receive loop
     * gives up at 30.
     */
    private int timeoutCount;
    private boolean running;
    private Timer timeoutTimer;

    /**
     * Two zero bytes, sent through sendPacket as both the keep-alive and the timeout packet.
     */
    private byte[] ackBuffer = {(byte) 0, (byte) 0};

    private byte[] dataBuffer = new byte[1400];

    public FileReceiver(SdpFileDescriptor descriptor, int localPort, InetSocketAddress address, ReceiveCallback listener) {
        timeoutCount = 0;
        running = true;
        timeoutTimer = null;
        this.listener = listener;

        // The size arrives as text. parseInt throws on non-numeric text or values past int range,
        // so the constructor fails before any directory is created.
        fileSize = Integer.parseInt(descriptor.getFileSize());
        fileName = descriptor.getFileName();

        File dir = new File(AppContextProvider.getInstance().getContext().getExternalFilesDir(null), "CloudChat" + File.separator + "files");

        if (!dir.exists()) dir.mkdirs();

        // If the app folder could not be made, the file goes to the external storage root instead.
        if (dir.isDirectory()) {
            file = resolveInDirectory(dir, descriptor.getFileName());
        } else {
            file = resolveInDirectory(Environment.getExternalStorageDirectory(), descriptor.getFileName());
        }

        Log.d("FileReceiver", "Receiving file path: " + file.getAbsolutePath());

        this.address = address;

        // Built once here, so every send of sendPacket reuses the same two-byte buffer and peer
        // address.
        sendPacket = new DatagramPacket(ackBuffer, ackBuffer.length);
        sendPacket.setSocketAddress(address);
        // PacketReceiver later reuses receivePacket as the outgoing ack packet, replacing its data
        // with setData before each send.
        receivePacket = new DatagramPacket(dataBuffer, dataBuffer.length);

        segmentSizes = computeSegments(fileSize);
        // The window starts on the segment at segmentIndex. PacketReceiver resizes it whenever
        // segmentIndex moves on.
        window = new SegmentWindow(segmentIndex, segmentSizes[segmentIndex]);
        this.localPort = localPort;
        Log.d("FileReceiver", "filereceiver bound port " + localPort + " dest address " + address);
    }

    /**
     * Keeps only the last component of the offered name, so "x/../a.txt" becomes "a.txt". It then
     * rejects any result whose canonical parent differs from the canonical directory. Both that
     * case and an IOException during canonicalisation surface as IllegalArgumentException from the
     * constructor.
     */
    private static File resolveInDirectory(File dir, String name) {
        File target = new File(dir, new File(name).getName());
        try {
            if (!dir.getCanonicalFile().equals(target.getCanonicalFile().getParentFile())) {
                throw new IllegalArgumentException("Invalid file name: " + name);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + name, e);
        }
        return target;
    }

    /**
     * Must run at most once per receiver, because keepAliveThread is a single Thread and a second
     * start throws IllegalThreadStateException. The timer calls stop after 5000 ms even if no
     * datagram has arrived.
     */
    static void start(FileReceiver receiver) {
        receiver.running = true;
        receiver.keepAliveThread.start();
        receiver.timeoutTimer = new Timer();
        receiver.timeoutTimer.schedule(new ReceiverTimeoutTask(receiver), 5000L);

    }

    /**
     * Called by the timer task and by the first successful receive. It ends only the keep-alive
     * loop, never the receive loop.
     */
    static void stop(FileReceiver receiver) {
        receiver.running = false;
        if (receiver.timeoutTimer != null) {
            receiver.timeoutTimer.cancel();
            receiver.timeoutTimer = null;
        }
    }

    // Keeps sending the dummy packet until the first data arrives or the timer stops it
    private Thread keepAliveThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (running) {
                try {
                    // Send failures are logged and the loop goes on, so only running ends it.
                    sendData(sendPacket);
                    Thread.sleep(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    });

    final class PacketReceiver implements Runnable {
        private int[] ackWindow = new int[10];
        private int chunkIndex = 0;
        private RandomAccessFile destFile;

        /**
         * If the file cannot be opened, destFile stays null and run breaks out at once, ending in
         * the failure callback.
         */
        public PacketReceiver(File f) {
            try {
                this.destFile = new RandomAccessFile(f, "rw");
            } catch (Exception e) {
                Log.w("FileReceiver", "Could not create destination file : " + e.getMessage());
                e.printStackTrace();
            }
        }

        public void run() {
            // currentSegment lags behind segmentIndex until an ACK_CONFIRMATION advances
            // segmentIndex, which triggers the window resize below.
            int currentSegment = 0;
            int packetSize = 1280;
            byte[] tempBuffer = new byte[packetSize];
            DatagramPacket packet = new DatagramPacket(tempBuffer, tempBuffer.length);
            try {
                // The loop exits on cancel (active false), on completion or after 30 consecutive
                // timeouts. The finally block then reports the outcome.
                while (active && !complete && timeoutCount < 30) {

                    if (destFile == null) {
                        if (complete) {
                            listener.onFileReceived();
                        }
                        FileReceiver.stop(FileReceiver.this);
                        Log.d("FileReceiver", "mRandDestFile is null. Stopping file receiving.");
                        break;
                    }
                    if (currentSegment < segmentIndex && segmentIndex < segmentSizes.length) {
                        window.resize(segmentIndex, segmentSizes[segmentIndex]);
                        currentSegment = segmentIndex;
                    }
                    try {
                        Log.d("FileReceiver", "Waiting for receiving data");
                        mSocket.receive(packet);
                        // Any datagram, not only data, ends the keep-alive phase.
                        FileReceiver.stop(FileReceiver.this);
                        timeoutCount = 0;
                    } catch (SocketTimeoutException ex) {
                        try {
                            // On timeout the counter grows and the two-byte packet is resent
                            // before waiting again.
                            ++timeoutCount;
                            sendData(sendPacket);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e("FileReceiver", "FileReceiver sending dummy data - " + ex.getMessage());
                        continue;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("FileReceiver", "FileReceiver PacketReceiver Socket receive function - " + e.getMessage());
                        continue;
                    }

                    final int payloadType = PacketParser.parsePayloadType(packet.getData());

                    final int payloadLength = PacketParser.parsePayloadLength(packet.getData());
                    switch (payloadType) {
                        case PacketBuilder.DATA: {
                            // Data arriving after the last segment was confirmed is dropped.
                            if (segmentIndex >= segmentSizes.length) {
                                continue;
                            }
                            // Chunks from another segment are neither acked nor written, but the
                            // end-of-segment check below still runs. For example, chunk 40000
                            // belongs to segment 1, since 40000 / 32768 = 1.
                            final DataChunk chunk = PacketParser.parseData(payloadLength, packet.getData());
                            // a segment holds 32768 chunks
                            if (segmentIndex == chunk.index / 32768) {
                                ackWindow[chunkIndex] = chunk.index;
                                // Ten indices are collected before a full ack is sent. The partial
                                // batch is acked early if the window reports no more than
                                // chunkIndex + 1 chunks remaining, checked before this chunk is
                                // marked. For example, 3 remaining at chunkIndex 2 sends three
                                // indices.
                                if (chunkIndex == 10 - 1) {
                                    try {
                                        byte[] ackData = PacketBuilder.ackData(ackWindow, 10);
                                        receivePacket.setData(ackData);
                                        receivePacket.setLength(ackData.length);
                                        receivePacket.setSocketAddress(address);
                                        sendData(receivePacket);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (window.getRemaining() <= chunkIndex + 1) {
                                    try {
                                        byte[] ackData = PacketBuilder.ackData(ackWindow, chunkIndex + 1);
                                        receivePacket.setData(ackData);
                                        receivePacket.setLength(ackData.length);
                                        receivePacket.setSocketAddress(address);
                                        sendData(receivePacket);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                chunkIndex = (chunkIndex + 1) % 10;


                                // Duplicates are still acked and rewritten, but they count toward
                                // progress only once.
                                if (!window.isReceived(chunk.index)) {
                                    window.markReceived(chunk.index);
                                    ++bytesReceived;
                                    updateProgress();
                                }
                                try {
                                    if (destFile != null) {
                                        // Each chunk sits at index × 1024 bytes, so chunk 3 starts
                                        // at offset 3072.
                                        destFile.seek(chunk.index * 1024);
                                        destFile.write(chunk.data);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("FileReceiver", "Unable to write file " + e.getMessage());
                                }
                            }
                            if (window.getRemaining() != 0) {
                                continue;
                            }
                            // Global index of the segment's last chunk. For segment 1 with
                            // segmentSizes[1] = 100, this gives 32768 + 100 - 1 = 32867.
                            final int lastByteIndex = segmentIndex * 32768 + segmentSizes[segmentIndex] - 1;
                            try {
                                byte[] ackData = PacketBuilder.confirmation(lastByteIndex);
                                receivePacket.setData(ackData);
                                receivePacket.setLength(ackData.length);
                                receivePacket.setSocketAddress(address);
                                sendData(receivePacket);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Until ACK_CONFIRMATION advances segmentIndex, remaining stays 0, so
                            // every further data packet resends this confirmation.
                            if (segmentIndex != segmentSizes.length - 1) {
                                continue;
                            }
                            try {
                                // On the last segment the confirmation is resent three more times,
                                // with gaps of 20, 40 and 80 ms. Setting complete ends the loop
                                // without waiting for ACK_CONFIRMATION.
                                complete = true;
                                Thread.sleep(20);
                                sendData(receivePacket);
                                Thread.sleep(40);
                                sendData(receivePacket);
                                Thread.sleep(80);
                                sendData(receivePacket);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        case PacketBuilder.ACK_CONFIRMATION: {
                            final int startIndex = PacketParser.parseAckConfirmation(payloadLength, packet.getData());
                            final int segIdx = startIndex / 32768;
                            // Confirmations for any segment other than the current one are
                            // ignored.
                            if (segIdx != segmentIndex) {
                                continue;
                            }
                            ++segmentIndex;
                            // Moving past the last segment marks the file done and stops the loop.
                            if (segmentIndex <= segmentSizes.length - 1) {
                                continue;
                            }
                            Log.d("FileReceiver", "File receive complete");

                            complete = true;
                            active = false;
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("FileReceiver", "Exception inside while loop of receive : " + ex.getMessage());
                ex.printStackTrace();
            } finally {
                try {
                    // One callback fires per run. Either one leads into FileReceiveManager, which
                    // cancels this receiver and drops its entry.
                    if (complete) {
                        listener.onFileReceived();
                    } else {
                        listener.onFileTransferFailed();
                    }

                    if (destFile != null) destFile.close();
                    if (mSocket != null) {
                        mSocket.close();
                        mSocket = null;
                    }
                    Log.i("FileReceiver", "File receiver thread stopped");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void updateProgress() {
        // Rounds up, so 1 chunk of 300 gives 1.0. lastPercent moves only on jumps above 5 points
        // or on reaching 100.
        double percentage = Math.ceil((bytesReceived / countChunks(fileSize)) * 100);
        Log.d("FileReceiver", "progress percentage " + percentage);
        if (percentage - lastPercent > 5 || percentage == 100.0) {
            lastPercent = (int) percentage;
        }
    }



    public interface ReceiveCallback {
        void onFileReceived();

        void onFileTransferFailed();
    }

    /**
     * Clearing active stops the receive loop at its next check. The thread is interrupted only if
     * receiverThread was assigned.
     */
    public void cancel() {
        active = false;
        if (receiverThread != null)
            receiverThread.interrupt();
    }

    /**
     * index is the global chunk number, which fixes both its segment and its byte offset in the
     * file.
     */
    public static final class DataChunk {
        public byte[] data;
        public int index = 0;
    }
}
