/*
 * Keeps a queue of outgoing file messages and sends them one at a time. addToQueue stores each
 * record with status -1 and wakes a worker thread, which sends a SIP invite for the queue head and
 * then blocks until fileSending is cleared. startFileSending starts a FileSender for a call id,
 * marks it 100 and holds a Wi-Fi lock. Its listener reports back through onFileSent (status 200)
 * or onFileSendingFailed (404), which remove the head before processNextFile wakes the worker. The
 * lock object, fileSending, running and activeCallId are shared between the worker and the
 * callback threads.
 */
package file.transfer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DensityUtil;

import app.contacts.DataHelper;
import app.contacts.MessageRecord;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends queued files one at a time on a worker thread. Each record's callerId doubles as the call
 * id for the invite, the senders map, status updates and queue removal.
 */
public final class FileSenderQueue 
{
    /**
     * Maps a call id to its running FileSender. It is filled by startFileSending and emptied by
     * the sent and failed callbacks, which also keeps startFileSending from starting a second
     * sender for the same id.
     */
    private HashMap<String, FileSender> senders;
	/**
	 * True from the moment the worker sends an invite until a callback or processNextFile clears
	 * it; the worker's inner wait loop spins on it.
	 */
	private volatile boolean fileSending = false;
	/**
	 * Cleared by stopThread to end both wait loops and the outer loop; wakeWorker sets it again
	 * before restarting the worker.
	 */
	private volatile boolean running = false;
	private SenderThread senderThread;
	/**
	 * Monitor for the worker's timed waits and for the notify calls that cut them short. Since the
	 * waits time out (5 s idle, 1 s while sending), a missed notify only delays the worker.
	 */
	private Object lock;
    private SIPProvider sipProvider;
	
	// queue of files that are waiting to be sent
	private final List<MessageRecord> fileQueue;
	private DataHelper database;
	private WifiManager.WifiLock wifiLock;
	
	/**
	 * Empty while idle; holds the callerId of the file whose invite is in progress.
	 */
	private String activeCallId = "";
	
	public FileSenderQueue(SIPProvider sipprovider)
	{
		this.sipProvider = sipprovider;
		lock = new Object();
		// Added to by callers, read by the worker and emptied by the transfer callbacks.
		fileQueue = new CopyOnWriteArrayList<MessageRecord>();
        senders = new HashMap<>();
		database = DataHelper.getInstance(this.sipProvider.getContext());
		// running must be true before the thread starts, or its loop would exit at once.
		running = true;
		senderThread = new SenderThread();
		senderThread.start();

        WifiManager wifi = (WifiManager) this.sipProvider.getContext().getSystemService(Context.WIFI_SERVICE);
        // Created here but only acquired in startFileSending and released in processNextFile.
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
	}

    /**
     * Drops the first record whose callerId equals the id; later duplicates and unknown ids are
     * left alone. Synchronized on this object, not on lock.
     */
    private synchronized void removeFromQueue(String hash){
        Log.i("FileSenderQueue", "removeFromFileQueue: "+hash);
        MessageRecord messageRecord = null;
        for(MessageRecord msgRecord : fileQueue){
            if(msgRecord.callerId.equals(hash)) {
                messageRecord = msgRecord;
                break;
            }
        }
        if(messageRecord != null) fileQueue.remove(messageRecord);
    }
    public final void enqueueFile(String name, String path){
	    MessageRecord messageRecord = new MessageRecord();
        messageRecord.date = System.currentTimeMillis();
        messageRecord.number = name;
        messageRecord.groupId = "";
        messageRecord.notification = 1;
        messageRecord.messageContent = "[file]:" + path;
        messageRecord.messageType = 0;
        // The parts are joined with no separators.
        messageRecord.callerId = name + System.currentTimeMillis() + DensityUtil.generateId() + path.hashCode();
        addToQueue(messageRecord);
    }

    private void wakeWorker() {
        running = true;
        try {
            // Restarts the worker if it was never started or has exited, for example after
            // stopThread let its loop end; running is set first so the new thread does not return
            // at once.
            if (senderThread == null || !senderThread.isAlive()) {
                senderThread = new SenderThread();
                senderThread.start();
            }
            synchronized (lock) {
                lock.notify();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

	/**
	 * The caller's record needs a messageContent of at least seven characters. Otherwise substring(7)
	 * throws here, outside the try.
	 */
	public final void addToQueue(MessageRecord messageRecord)
    {
        // -1 marks a record that is queued but not yet sent; startFileSending later writes 100,
        // and the callbacks write 200 or 404.
        messageRecord.deliveryStatus = -1;
		database.insertMessage(messageRecord);
		fileQueue.add(messageRecord);
        // 7 is the length of the "[file]:" prefix that enqueueFile adds, so what remains is the
        // path.
        Log.d("FileSenderQueue", "file added: " + messageRecord.number + " " + messageRecord.messageContent.substring(7) + " " + messageRecord.callerId);
        wakeWorker();
	}

    public final String getActiveCallId() {
        Log.d("FileSenderQueue", "activeCallID : " + this.activeCallId);
        return this.activeCallId;
    }
    public final void onFileSendingFailed(String callID)
	{
        Log.d("FileSenderQueue", "onFileSendingFailed : callID: " + callID);
		try {
            fileSending = false;

            // The sender is absent when the failure comes before startFileSending made one; status
            // and queue are still updated.
            FileSender sender = senders.get(callID);
            if(sender != null) {
                sender.terminate();
                senders.remove(callID);
                sipProvider.removeCall(callID);
            }
            database.updateMessageStatusByCallerId(callID, (short) 404);
			// Removal must come before processNextFile, or the woken worker would take the same
			// head again and resend it.
			removeFromQueue(callID);
            
			processNextFile();

			sipProvider.getContext().refreshUi();
		}catch (Exception e){
            e.printStackTrace();
        }
	}

    /**
     * Same clean-up as onFileSendingFailed, except that any FileSender for the id is neither
     * terminated nor removed from senders, and the UI is reset rather than refreshed.
     */
    public final void onSendingError(int status, String callID)
    {
        Log.e("FileSenderQueue", "onFileSendingFailedForErrorMessage : callID: "+ callID + " reason: " + "File sending failed");

        fileSending = false;
        removeFromQueue(callID);
        database.updateMessageStatusByCallerId(callID, (short) 404);
        sipProvider.getContext().resetUi();
        processNextFile();
    }

    public final void onFileSent (String callId)
	{
        Log.d("FileSenderQueue", "onFileSent : callID: " + callId);

        try {
            fileSending = false;

            FileSender sender = senders.get(callId);
            if(sender != null) {
                sender.terminate();
                senders.remove(callId);
            }

            database.updateMessageStatusByCallerId(callId, (short) 200);
            removeFromQueue(callId);

            processNextFile();
        }catch (Exception e){
            e.printStackTrace();
        }
	}
	
	/**
	 * Clearing fileSending lets the worker's inner loop end, and notify wakes it before its
	 * one-second timeout.
	 */
	public final void processNextFile()
	{
        Log.i("FileSenderQueue", "processNextFile : ");
		fileSending = false;
        activeCallId = "";
        try {
            synchronized (lock) {
                lock.notify();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // The Wi-Fi lock is only held after an acquire in startFileSending; the isHeld check keeps
        // release off an unheld lock.
        if(wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
	}

	/**
	 * Worker that turns each queue head into one invite and then waits for a callback before
	 * looking at the queue again.
	 */
	final class SenderThread extends Thread {
		public final void run() 
		{
			MessageRecord fileToSend;

			while (running) {
                synchronized (lock) {
                    // Waits in 5-second slices while the queue is empty, re-reading the size after
                    // each wake.
                    while (fileQueue.size() == 0 && running) {
                        try {
                            lock.wait(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (fileQueue.size() > 0){
                    // The head is read but not removed; it stays queued until a callback removes
                    // it by callerId.
                    fileToSend = fileQueue.get(0);

                    fileSending = true;
                    activeCallId = fileToSend.callerId;
                    Log.d("FileSenderQueue", "Sending invite message to: " + fileToSend.number + " "
                            + fileToSend.messageContent.substring(7) + " " + fileToSend.callerId);
                    // The invite carries the number as bytes, a descriptor built from the path,
                    // and the record's callerId as call id.
                    sipProvider.sendInvite(new ByteArray(fileToSend.number), new SdpFileDescriptor(fileToSend.messageContent.substring(7)), fileToSend.callerId);

                    // block until confirmation of ending a transition comes
                    synchronized (lock) {
                        // Ends only when fileSending is cleared or running is false; nothing else
                        // moves the worker on to the next file.
                        while (fileSending && running) {
                            try {
                                lock.wait(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
		}
	}

    /**
     * Acts only when a destination is given and no sender exists yet for callID, so repeated calls
     * for one call start at most one sender. The listener captures callID, so both outcomes report
     * under that id whatever names FileSender passes.
     */
    public final void startFileSending(int localport, InetSocketAddress fileDestination, String filePath, String fileName, String callID) 
    {
        try{
			Log.i("FileSenderQueue", "startFileSending : callID: "+ callID + " path: " + filePath );
			if(fileDestination != null && senders.get(callID) == null) {
                senders.put(callID, new FileSender(filePath, localport, fileDestination, new FileSender.Listener() {
                    @Override
                    public void onFileSendingFailed(String msg, String name) {
                        FileSenderQueue.this.onFileSendingFailed(callID);
                    }

                    @Override
                    public void onFileSent(String name, String filePath) {
                        FileSenderQueue.this.onFileSent(callID);
                    }
                }));
                FileSender sender = senders.get(callID);
                new Thread(new SocketOpener(sender)).start();

                database.updateMessageStatusByCallerId(callID, (short) 100);
                try {
                    // A failed acquire is logged and ignored; the transfer goes on without the
                    // lock.
                    wifiLock.acquire();
                }catch (Exception e){
                    Log.e("MobileDialer", "WifiLock: ", e);
                }
            }
		}catch (Exception e) {
            e.printStackTrace();
        }
    }

	public final void stopThread()
	{
        Log.i("FileSenderQueue", "stopThread");
		// Clearing running and interrupting the current wait lets the worker's loops end; queued
		// records stay in fileQueue.
		running = false;
		senderThread.interrupt();
	}

    /**
     * Only writes status 404; the queue, the senders map and fileSending are left as they are.
     */
    public final void onFileRejected(String callID) {
        database.updateMessageStatusByCallerId(callID, (short) 404);
    }
}
