package file.transfer;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.DensityUtil;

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
            owner.socket = null;
            int sp = (DensityUtil.nextRandomInt() % 1000) + 30000;
            int i = 0;
            // try consecutive ports from the base port until one can be bound
            while (true) {
                if (owner.socket != null) {
                    break;
                }
                try {
                    int i2 = i + 1;
                    int port = sp + i;
                    try {
                        owner.socket = new DatagramSocket(port);
                        i = i2;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        i = i2;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            Log.i("FileSender", "Socket Created at : " + owner.socket.getLocalSocketAddress().toString());
            owner.socket.setSoTimeout(1000);
            new Thread(owner.new SenderTask(owner.file)).start();
            owner.ackThread = new Thread(owner.new AckListener());
            owner.ackThread.start();
        } catch (Exception ex2) {
            Log.e("FileSender", "Socket exeption inside start sending function");
            ex2.printStackTrace();

        }
    }
}
