/*
 * Spreads outgoing media over a rotating set of UDP sockets, each with its own PacketReceiver, so
 * replies on any of them reach the session. send uses the current slot's socket. After every
 * socialPacketSendingLimit packets, it moves to the next slot, binds a fresh socket there on a
 * random port and closes the socket it replaces. With social bypass on, it also cycles the
 * destination through socialBypassAddresses. The pool size comes from StunInfo clamped to between
 * 2 and 25, and closeReceivers releases every receiver and socket.
 */
package media.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/*
 * In Outgoing call if social media bypass is enabled, create socket pools instead of single voipPort
 * Create SocketPools->
 * 1. with a maximum of 25 connections.
 * 2. and minimum of 2
 * Sends till predefined number of packets was sent from one socket then switches the network socket to the next available one.
 */

public final class SocketPool {
    private SIPProvider provider = null;
    //stores  all datagram sockets in the pool
    private DatagramSocket[] sockets = null;
    private DatagramSocket currentSocket;
    //stores all receiver threads for their corresponding socket in pools
    private PacketReceiver[] receivers = null;
    private AudioPlayer audioPlayer;
    // defining a limit of hown many packets can be sent from a socket
    private int packetsSent;
    /**
     * Slot that send uses; destIndex selects the bypass address in the same way.
     */
    private int socketIndex;
    private int socketCount;
    private int destIndex = 0;

    public SocketPool(SIPProvider provider) {
        sockets = null;
        receivers = null;
        pendingSwap = null;
        socketIndex = 0;
        packetsSent = 0;
        destIndex = 0;
        // setting the defaults for size of the socket pool
        socketCount = 0;
        this.provider = provider;

        socketCount = SIPProvider.getStunInfo().socialMediaSocketCount;

        // A setting of 0 gives 2 slots, and 40 gives 25.
        if (socketCount < 2) socketCount = 2;

        if (socketCount > 25) socketCount = 25;

        sockets = new DatagramSocket[socketCount];
        receivers = new PacketReceiver[socketCount];
        pendingSwap = new boolean[socketCount];

        audioPlayer = AudioPlayer.getInstance(provider);

        // The first socket is there before the first send, and its receiver listens on it.
        try {
            sockets[0] = new DatagramSocket();
        } catch (SocketException e) {
            Log.w("SocialMediaSocket", "Could not create the first socket: " + e.getMessage());
        }

        // All receivers start paused and each is built with sockets[0]. Only receiver 0 is resumed
        // now; the others are resumed when their slot first gets a socket.
        for (int i = 0; i < socketCount; i++) {
            pendingSwap[i] = false;
            receivers[i] = new PacketReceiver(provider, audioPlayer, provider.mediaSession, sockets[socketIndex]);
            receivers[i].start();
        }
        receivers[0].resumeWith(sockets[0]);
        socketIndex = 0;
        packetsSent = 0;
    }

    private boolean[] pendingSwap = null;

    /**
     * Closing the receivers first clears running, so the exceptions from closing their sockets end
     * their loops.
     */
    public void closeReceivers() {
        for (int i = 0; i < socketCount; i++) {
            if (receivers[i] != null) {
                receivers[i].close();
                receivers[i] = null;
            }
            // The pool's sockets go with the call.
            if (sockets[i] != null) {
                sockets[i].close();
                sockets[i] = null;
            }
        }
    }

    public void send(DatagramPacket packet) {
        try {
            if (SIPProvider.getStunInfo().enableSocialBypass == 1 && !SIPProvider.socialBypassAddresses.isEmpty()) {
                packet.setSocketAddress(SIPProvider.socialBypassAddresses.get(destIndex));
                Log.i("SocialMediaSocket", "sending to address " + SIPProvider.socialBypassAddresses.get(destIndex)
                        + " socialPacketSendingLimit " + SIPProvider.getStunInfo().socialPacketSendingLimit);
            }
            sockets[socketIndex].send(packet);
            Log.d("SocialMediaSocket","sending data Length: " + packet.getLength() + " from port: "
                    + sockets[socketIndex].getLocalPort() + " to: " + packet.getSocketAddress());
            packetsSent++;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With a limit of 50, the 50th packet on a socket triggers the switch; a failed send
        // leaves the count unchanged.
        if ((packetsSent % SIPProvider.getStunInfo().socialPacketSendingLimit) == 0) {
            if (SIPProvider.getStunInfo().enableSocialBypass == 1 && !SIPProvider.socialBypassAddresses.isEmpty()) {
                destIndex = (destIndex + 1) % SIPProvider.socialBypassAddresses.size();
            }
            //reset packet sending count
            packetsSent = 0;

            //find a random port
            socketIndex = (socketIndex + 1) % socketCount;
            int port = 0;

            DatagramSocket tempSock = null;

            while (tempSock == null) {
                // The port falls between 4000 and 49999: a draw of 52000 becomes 2000 after the
                // modulo and 6000 after the shift. The loop retries until a bind succeeds.
                port = ((int) (Math.random() * 50000.0D) + 4000) & 0x0000FFFF;
                port %= 50000;

                if (port < 4000)
                    port += 4000;

                try {
                    Log.d("SocialMediaSocket", "Trying to create new Socket at: " + port);


                    tempSock = new DatagramSocket(port);

                } catch (SocketException e) {
                    Log.w("SocialMediaSocket", "Could not create new Socket at: " + port + " for : " + e.getMessage());
                }
            }


            currentSocket = tempSock;

            pendingSwap[socketIndex] = true;
            Log.d("SocialMediaSocket", "robin sucks" + pendingSwap[socketIndex]);
            if (pendingSwap[socketIndex]) {
                try {
                    // A receiver that has never run is resumed on the new socket. A running
                    // receiver just has its field replaced, and closing the old socket below
                    // breaks its pending receive, so it loops onto the new one. On a slot's first
                    // turn the old entry is still null, and the exception is caught here after the
                    // receiver has already been switched.
                    if (receivers[socketIndex].paused) {
                        receivers[socketIndex].resumeWith(currentSocket);
                    } else {
                        receivers[socketIndex].socket = currentSocket;
                    }


                    sockets[socketIndex].close();
                    sockets[socketIndex] = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pendingSwap[socketIndex] = false;
            }



            // The slot now holds the new socket, which the next send uses.
            sockets[socketIndex] = currentSocket;
        }

    }

}
