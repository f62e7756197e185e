package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.profile.ProfilePictureHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.ivitta_apps_limited.hya.R;

import java.io.IOException;

import app.contacts.DataHelper;
import app.sip.SipRegistrationThread;

/**
 * The app's long-running service. It owns the SIPProvider and the thread that keeps the user
 * registered. The screens ask it for work through the local broadcast
 * com.elvalio.itelmobiledialer.dialerguiintent, one extra key a request, and it tells them the
 * registration state and the balance.
 */
public class DialerService extends Service
        implements ProfilePictureHelper.FileUploadListener, ProfilePictureHelper.FileDownloadListener {
    public static final String GUI_INTENT = "com.elvalio.itelmobiledialer.dialerguiintent";
    private static final String[] STATUS_INTENTS = {"com.elvalio.dialer.dialpad_intent_filter",
            "com.elvalio.itelmobiledialer.messageintent"};

    private SIPProvider sipProvider;
    private SipRegistrationThread registrationThread;

    private final BroadcastReceiver guiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onGuiRequest(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(guiReceiver, new IntentFilter(GUI_INTENT));
        startSipProvider();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    void onGuiRequest(Intent intent) {
        if (intent.hasExtra("restart_sip_provider")) {
            stopSipProvider();
            startSipProvider();
        } else if (intent.hasExtra("start_registration")) {
            // The saved user may have changed: register again now.
            SIPProvider.registered = false;
            registrationThread.cancelDelay();
        }
    }

    private void startSipProvider() {
        sipProvider = new SIPProvider(this);
        try {
            sipProvider.start();
        } catch (IOException e) {
            Log.e("DialerService", "cannot reach the SIP switch", e);
        }
        registrationThread = new SipRegistrationThread(sipProvider);
        registrationThread.start();
    }

    private void stopSipProvider() {
        registrationThread.stopRegistration();
        sipProvider.stop();
    }

    /** Tells the screens the registration state and the balance that the switch gave. */
    public void onRegistrationChanged() {
        String balance = SIPProvider.currentBalance.isEmpty() ? ""
                : getString(R.string.balance_text, SIPProvider.currentBalance, SIPProvider.currency);
        ITelMobileDialerGUI.balanceText = balance;
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        for (String action : STATUS_INTENTS) {
            broadcaster.sendBroadcast(new Intent(action)
                    .putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", SIPProvider.registered));
            broadcaster.sendBroadcast(new Intent(action)
                    .putExtra("com.elvalio.itelmobiledialer.message.update_balance", balance));
        }
    }

    /** A chat file reached the file server, or did not: its message's status says which. */
    public void onFileUploadFinished(String toUser, String toGroup, String fileName, String filePath, String extraTag,
                                     String groupId, boolean ok) {
        DataHelper.getInstance(this).updateMessageStatusByCallerId(extraTag, (short) (ok ? 200 : 404));
    }

    /** A chat file came from the file server, or did not: the file messages still pending then failed. */
    public void onFileDownloadFinished(String fileName, Boolean ok, boolean notify) {
        if (!ok) {
            DataHelper.getInstance(this).markFileMessagesFailed();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(guiReceiver);
        stopSipProvider();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
