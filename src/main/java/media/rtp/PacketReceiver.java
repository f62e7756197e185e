/*
 * Runs one receive loop per socket. While provider.rbtPlaying is set, it feeds ringback through
 * audioPlayer.playRbtChunk; while paused, it waits on its own monitor; otherwise it blocks on the
 * current socket and passes each datagram to MediaSession.onPacketReceived. It starts paused:
 * resumeWith supplies a socket and wakes it, and close ends the loop by clearing running,
 * interrupting any wait and disconnecting the socket.
 */
package media.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * This thread can be paused and resumed, so it does not have to be created
 * and finalized again around RBT playback.
 */
public final class PacketReceiver extends Thread {

    /**
     * Public because SocketPool swaps it while the thread runs; run reads it once per receive.
     */
    public DatagramSocket socket;
    private SIPProvider provider;
    private AudioPlayer audioPlayer;
    private MediaSession session;
    private volatile boolean running;

    // set while the receiver waits to be resumed
    public volatile boolean paused;

    public PacketReceiver(SIPProvider provider, AudioPlayer audioPlayer,
                          MediaSession session, DatagramSocket socket) {
        super("ReceiverThread");

        this.socket = socket;
        this.provider = provider;
        this.audioPlayer = audioPlayer;
        this.session = session;

        this.running = true;
        this.paused = true;
        Log.d("ReceiverThread", "Receiver created");
    }

    public void close() {
        Log.d("ReceiverThread", "Requested for closing..");
        running = false;

        this.interrupt();
        if (socket != null) socket.disconnect();
    }

    public void resumeWith(DatagramSocket newSocket) {
        Log.i("ReceiverThread", "resumeReceiving");
        // paused is cleared before the notify, so the woken thread sees it as false.
        paused = false;
        socket = newSocket;

        // wake up sleeping receiver thread..
        synchronized (this) {
            this.notify();
        }
    }


    public void run() {
        running = true;
        // One 800-byte buffer is reused for every datagram; onPacketReceived copies out what it
        // needs.
        byte[] data = new byte[800];
        DatagramPacket packet = new DatagramPacket(data, data.length);

        Log.i("ReceiverThread", "Receiver started : " + getName());

        while (running) {

            Log.d("ReceiverThread", getName() + " zzzz furst. " + provider.rbtPlaying);

            // Ringback is checked before the pause flag, so even a paused receiver keeps driving
            // playRbtChunk.
            if (provider.rbtPlaying) {
                Log.i("ReceiverThread", "Play RBT");
                audioPlayer.playRbtChunk();
                continue;
            }

            if (paused) {
                synchronized (this) {
                    try {
                        Log.i("ReceiverThread", "Going to wait");
                        // Read again under the monitor, so a resume just before this is not lost.
                        if (paused) {
                            this.wait();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("ReceiverThread", "Receiver crashed while resuming: " + e.getMessage());
                    }
                    Log.i("ReceiverThread", "Receiver resumed");

                    if (provider.rbtPlaying)
                        continue;
                }
            }

            // setData restores the packet length to the full buffer, since each receive shrinks it
            // to the size of the datagram.
            packet.setData(data);
            try {
                DatagramSocket currentSocket = socket;
                if (currentSocket != null) {
                    currentSocket.receive(packet);
                    Log.i("ReceiverThread", "receiving data Length: " + packet.getLength() + " to local port: "
                            + socket.getLocalPort() + " from: " + packet.getSocketAddress());
                    session.onPacketReceived(packet);
                }

            } catch (Exception e) {
                // After close, a receive failure ends the loop. While running is still true, for
                // example when SocketPool closes a replaced socket, the loop carries on with the
                // new socket.
                e.printStackTrace();
                // ignore this exception.. when socket is closed.. this throws.
                if (!running) break;
            }
        }
    }
}
