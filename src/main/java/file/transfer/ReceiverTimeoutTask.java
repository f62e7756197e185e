/*
 * Timer task that ends a receiver's keep-alive phase by calling FileReceiver.stop.
 */
package file.transfer;

import java.util.TimerTask;

final class ReceiverTimeoutTask extends TimerTask {
    final FileReceiver receiver;

    ReceiverTimeoutTask(FileReceiver receiver) {
        super();
        this.receiver = receiver;
    }
    @Override
    public void run() {
        FileReceiver.stop(receiver);
    }
}
