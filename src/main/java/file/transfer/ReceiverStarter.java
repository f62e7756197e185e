/*
 * Binds the receiver's UDP socket and then starts receiving. It tries ports upward from localPort
 * until a bind succeeds, gives the socket a one-second read timeout, calls FileReceiver.start, and
 * only then launches a PacketReceiver thread over the receiver's file.
 */
package file.transfer;

import android.util.Log;

import java.net.DatagramSocket;

final class ReceiverStarter implements Runnable {

    final FileReceiver receiver;

    ReceiverStarter(FileReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        try {
            Log.d("FileReceiver", "Creating and connecting socket");

            // Cleared first so the loop below always binds a new socket.
            this.receiver.mSocket = null;

            int retry = 0;
            // Start from the port the SDP answer announced and try the following ports until a
            // socket can be bound
            int start = this.receiver.localPort;
            // There is no retry limit. A failed bind leaves mSocket null, so the next port is
            // tried.
            while (this.receiver.mSocket == null) {
                try {
                    this.receiver.mSocket = new DatagramSocket(start + (retry++));
                    // After this, receive calls on the socket throw SocketTimeoutException after
                    // one second instead of blocking indefinitely.
                    this.receiver.mSocket.setSoTimeout(1000);
                }
                // Port in use
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("FileReceiver", "Socket Created at : " + this.receiver.mSocket.getLocalSocketAddress().toString());
            FileReceiver.start(this.receiver);
            this.receiver.receiverThread = new Thread(this.receiver.new PacketReceiver(this.receiver.file));
            this.receiver.receiverThread.start();
        } catch (Exception e) {
            Log.e("FileReceiver", "Socket exeption inside Start receiving function");
            e.printStackTrace();
        }
    }
}
