/*
 * Opens the UDP socket for a FileSender, then starts its sending and ack-listening threads. It
 * binds the first port that works from the sender's localPort upward and sets a 1000 ms receive
 * timeout. Only then does it start SenderTask and AckListener, which both depend on that socket.
 */
package file.transfer;

import android.util.Log;

import java.net.DatagramSocket;

final class SocketOpener implements Runnable {
    final FileSender owner;

    SocketOpener(FileSender sender) {
        owner = sender;
    }

    @Override
    public void run() {
        try {
            Log.d("FileSender", "Creating and connecting socket");
            owner.mSocket = null;
            // The port the file INVITE offered comes first.
            int basePort = owner.localPort;
            int attempt = 0;
            // try consecutive ports from the base port until one can be bound
            while (owner.mSocket == null) {
                try {
                    // The port is used and then attempt is incremented. So with localPort 5000
                    // already bound, the second pass lands on 5001, and the loop keeps going until
                    // a bind succeeds.
                    owner.mSocket = new DatagramSocket(basePort + attempt++);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            Log.i("FileSender", "Socket Created at : " + owner.mSocket.getLocalSocketAddress().toString());
            owner.mSocket.setSoTimeout(1000);
            new Thread(owner.new SenderTask(owner.file)).start();
            owner.ackThread = new Thread(owner.new AckListener());
            owner.ackThread.start();
        } catch (Exception ex) {
            Log.e("FileSender", "Socket exeption inside start sending function");
            ex.printStackTrace();

        }
    }
}
