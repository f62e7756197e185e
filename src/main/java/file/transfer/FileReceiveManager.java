/*
 * Tracks incoming file transfers by SIP call ID, running one FileReceiver per call and reacting
 * when it ends. startReceiving registers the receiver, starts it on a new thread, stores a
 * placeholder chat message whose callerId is the call ID, and acquires a Wi-Fi lock. The
 * receiver's callback later lands in onFileReceived or onFileTransferFailed. Each of those cancels
 * the receiver, updates that same message's status, removes the map entry, tells the provider the
 * transfer ended and releases the lock.
 */
package file.transfer;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.contacts.DataHelper;
import app.contacts.MessageRecord;

import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;

public final class FileReceiveManager {
    /**
     * Keyed by call ID. An entry exists from startReceiving until one of the end handlers removes
     * it, and isReceiving reports exactly that.
     */
    private HashMap<String,FileReceiver> receivers = new HashMap<>();
    private SIPProvider provider;
    private DataHelper chatStore;
    private WifiManager.WifiLock wifiLock ;

    public FileReceiveManager(SIPProvider provider){
        this.provider = provider;
        chatStore = DataHelper.getInstance(provider.getDialerService());
        WifiManager wifi = (WifiManager) provider.getDialerService().getSystemService(Context.WIFI_SERVICE);
        // One lock is shared by all transfers. Android wifi locks are reference-counted by
        // default, so each acquire in startReceiving is matched by a single release in whichever
        // end handler runs.
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
    }

    public void onFileReceived(String origin, String callID){
        Log.d("FileReceiverQueue", "onFileReceived :  CallID: " +callID);
        try {
            FileReceiver fileReceiver = receivers.get(callID);
            // A null receiver means the call ID was never started or has already ended, so only
            // the lock release below runs.
            if(fileReceiver!=null)
            {
                fileReceiver.cancel();
                new File(fileReceiver.file.getAbsolutePath());
                provider.getDialerService().onFileTransferFinished();
                // Finds the placeholder message through the callerId set in startReceiving. The
                // success path stores 200 and the failure path stores 404.
                chatStore.updateMessageStatusByCallerId(callID,(short)200);
                receivers.remove(callID);
                provider.onFileTransferEnded(callID);
                provider.getDialerService().showNotification(origin, "You have received a file.", "");
            }
            if(wifiLock!=null && wifiLock.isHeld()){
                wifiLock.release();

            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void onFileTransferFailed(String name, String callID){
        Log.d("FileReceiverQueue", "onFileTransferFailed :  CallID: " +callID);
        try {
            FileReceiver fileReceiver = receivers.get(callID);
            if(fileReceiver!=null)
            {
                fileReceiver.cancel();
                new File(fileReceiver.file.getAbsolutePath());
                provider.getDialerService().onFileTransferFinished();
                chatStore.updateMessageStatusByCallerId(callID,(short)404);
                chatStore.markFileTransferFailed(name, callID);
                receivers.remove(callID);
                provider.onFileTransferEnded(callID);
            }
            if(wifiLock!=null && wifiLock.isHeld()){
                wifiLock.release();

            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void startReceiving(SdpFileDescriptor fDesc, int receivePort, InetSocketAddress address, final String name, final String callID) {
        // Without a peer address nothing is registered, stored or locked.
        if(address == null) return;

        // A repeated start for a call already in the map is ignored, so one call ID never gets two
        // receivers.
        if(receivers.get(callID) == null) {
            Log.d("FileReceiverQueue", "File receiving started :  CallID: " + callID);
            try {
                // If the FileReceiver constructor throws, for example on a non-numeric size or a
                // rejected file name, the outer catch skips the map entry, the message and the
                // lock. The callback captures name and callID so the receiver thread can report
                // back to this manager.
                receivers.put(callID, new FileReceiver(fDesc, receivePort, address,new FileReceiver.ReceiveCallback(){
                    @Override
                    public void onFileReceived() {
                        FileReceiveManager.this.onFileReceived(name, callID);
                    }

                    @Override
                    public void onFileTransferFailed() {
                        FileReceiveManager.this.onFileTransferFailed(name, callID);
                    }
                }));

                final FileReceiver rcv = receivers.get(callID);

                new Thread(new ReceiverStarter(rcv)).start();
                final MessageRecord tempMsg = new MessageRecord();
                tempMsg.date = System.currentTimeMillis();
                tempMsg.number = name;
                tempMsg.groupId = "";
                try {
                    // The flag is 0 only while the message screen is resumed on this contact. Any
                    // exception during the check falls back to 1.
                    if((SendMessageActivity.activityResumed  && name.equalsIgnoreCase(SendMessageActivity.contactNumber)) || (SendMessageActivity.activityResumed  && tempMsg.groupId.equalsIgnoreCase(SendMessageActivity.contactNumber))) {
                        tempMsg.notification = 1;
                    }else
                        tempMsg.notification = 0;
                }catch(Exception ex){
                    tempMsg.notification=1;
                }
                File receivedFile = receivers.get(callID).file;
                // The content points at the path the receiver will write, before any data has
                // arrived.
                tempMsg.messageContent = "[file]:"+(receivedFile != null ? receivedFile.getAbsolutePath() : null);
                tempMsg.messageType = 1;

                tempMsg.callerId = callID;
                tempMsg.deliveryStatus = 1000;
                chatStore.insertMessage(tempMsg);
                Intent intent = new Intent("splash_intent");
                intent.putExtra("show_tab_notification","");
                LocalBroadcastManager.getInstance(provider.getContext()).sendBroadcast(intent);

                try{
                    // The lock is acquired last, after the message is stored. A failure here is
                    // only logged and the transfer keeps running.
                    wifiLock.acquire();
                }catch(Exception ex) {
                    Log.e("MobileDialer", "WifiLock: ", ex);
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public boolean isReceiving(String callID) {
        return receivers.containsKey(callID);
    }
}
