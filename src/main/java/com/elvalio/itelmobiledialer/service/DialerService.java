/*
 * A started, sticky service that runs the SIP side of the app. The screens send it requests as
 * local broadcasts, one extra key a request, which onGuiRequest turns into SIPProvider calls. The
 * SIPProvider and file helpers call back into the public on* methods, which write to DataHelper
 * and broadcast changes. Outgoing messages are tracked by Call-ID in sentMessages until the switch
 * answers, and chat files are tracked in uploads and downloads until their transfer ends. The
 * SIPProvider and the registration thread are always started and stopped as a pair.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.profile.ProfilePictureHelper;
import com.elvalio.itelmobiledialer.pushhelper.PushStickyService;
import com.elvalio.itelmobiledialer.pushhelper.firebase.FCMRegistrationIntentService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RechargeHelper;
import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.ivitta_apps_limited.hya.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.contacts.ContactRecord;
import app.contacts.DataHelper;
import app.contacts.MessageRecord;
import app.sip.SipRegistrationThread;

/**
 * The app's long-running service. It owns the SIPProvider and the thread that keeps the user
 * registered. The screens ask it for work through the local broadcast
 * com.elvalio.itelmobiledialer.dialerguiintent, one extra key a request, and it tells them the
 * registration state and the balance. It sends the chat's messages and group requests through the
 * SIPProvider and stores what arrives, telling the chat on com.elvalio.itelmobiledialer.messageintent.
 */
public class DialerService extends Service
        implements ProfilePictureHelper.FileUploadListener, ProfilePictureHelper.FileDownloadListener {
    public static final String GUI_INTENT = "com.elvalio.itelmobiledialer.dialerguiintent";
    public static final String MESSAGE_INTENT = "com.elvalio.itelmobiledialer.messageintent";
    /**
     * Index 0 is the dialpad's action and index 1 the chat's; registration and balance go to both.
     */
    private static final String[] STATUS_INTENTS = {"com.elvalio.dialer.dialpad_intent_filter", MESSAGE_INTENT};

    /**
     * Replaced whenever the provider restarts, so it is read anew on each use rather than kept.
     */
    SIPProvider sipProvider;
    private SipRegistrationThread registrationThread;
    /**
     * Callbacks post their database writes to the main thread, so they run one at a time in the
     * order they came.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** What each unanswered MESSAGE of ours is, by Call-ID: "text", "group", "create" or "rate". */
    private final Map<String, String> sentMessages = new ConcurrentHashMap<>();
    /** The fileupload request of each chat file being uploaded, by its path. */
    private final Map<String, String[]> uploads = new ConcurrentHashMap<>();
    /** The Call-ID of the message of each chat file being downloaded, by its name on the server. */
    private final Map<String, String> downloads = new ConcurrentHashMap<>();

    private final BroadcastReceiver guiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onGuiRequest(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // MESSAGE_INTENT is heard too, but the keys this service itself sends on it match none of
        // the request keys, so they are ignored.
        IntentFilter filter = new IntentFilter(GUI_INTENT);
        filter.addAction(MESSAGE_INTENT);
        LocalBroadcastManager.getInstance(this).registerReceiver(guiReceiver, filter);
        startSipProvider();
        // The push services are started alongside the SIP side each time the service is created.
        startService(new Intent(this, FCMRegistrationIntentService.class));
        startService(new Intent(this, PushStickyService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A push starts this service with startForegroundService, which wants startForeground.
        if (intent != null && intent.hasExtra("got_push") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, notification(getString(R.string.app_name), getString(R.string.tile_im)));
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    void onGuiRequest(Intent intent) {
        // Only the first matching key in this chain is handled, so a broadcast carrying two
        // request keys acts on one.
        if (intent.hasExtra("restart_sip_provider")) {
            stopSipProvider();
            startSipProvider();
        } else if (intent.hasExtra("start_registration")) {
            // The saved user may have changed: register again now, showing no balance till then.
            SIPProvider.registered = false;
            SIPProvider.currentBalance = "";
            onRegistrationChanged();
            // The wait of the registration thread is cut short, so registering again starts at
            // once.
            registrationThread.cancelDelay();
        } else if (intent.hasExtra("outgoingmessage")) {
            String[] message = intent.getStringArrayExtra("outgoingmessage");
            // The array holds the number then the text; a fresh UUID becomes the message's
            // Call-ID.
            sendText(message[0], null, message[1], UUID.randomUUID().toString(), null);
        } else if (intent.hasExtra("outgoinggroupmessage")) {
            String[] message = intent.getStringArrayExtra("outgoinggroupmessage");
            sendText(null, message[0], message[1], UUID.randomUUID().toString(), null);
        } else if (intent.hasExtra("creategroup")) {
            String[] group = intent.getStringArrayExtra("creategroup");
            String callId = UUID.randomUUID().toString();
            // Only group creation is recorded in sentMessages, so its answer can broadcast the new
            // group's id; the add, remove, rename and leave requests are not tracked, and their
            // answers are ignored.
            sentMessages.put(callId, "create");
            sipProvider.sendGroupRequest("create", null, group[1], group[0], callId);
        } else if (intent.hasExtra("addgroupmember")) {
            String[] group = intent.getStringArrayExtra("addgroupmember");
            sipProvider.sendGroupRequest("add", group[0], null, group[1], UUID.randomUUID().toString());
        } else if (intent.hasExtra("removegroupmember")) {
            String[] group = intent.getStringArrayExtra("removegroupmember");
            sipProvider.sendGroupRequest("remove", group[0], null, group[1], UUID.randomUUID().toString());
        } else if (intent.hasExtra("changegroupname")) {
            String[] group = intent.getStringArrayExtra("changegroupname");
            sipProvider.sendGroupRequest("rename", group[0], group[1], null, UUID.randomUUID().toString());
        } else if (intent.hasExtra("leavegroup")) {
            sipProvider.sendGroupRequest("leave", intent.getStringExtra("leavegroup"), null, null, UUID.randomUUID().toString());
        } else if (intent.hasExtra("fileupload")) {
            String[] upload = intent.getStringArrayExtra("fileupload");
            // The array is keyed by its third entry, the file path, which onFileUploadFinished
            // gets back; its fourth entry is the file message's Call-ID, so the array needs at
            // least four entries.
            uploads.put(upload[2], upload);
            SharedPreferences settings = getSharedPreferences("MobileDialer", MODE_PRIVATE);
            new ProfilePictureHelper(this).startFileUpload(settings.getString("username", ""),
                    settings.getString("password", ""), upload[0], upload[1], upload[2], upload[1], this);
        } else if (intent.hasExtra("startcall")) {
            sipProvider.startCall(intent.getStringExtra("startcall"), false);
        } else if (intent.hasExtra("startvideocall")) {
            sipProvider.startCall(intent.getStringExtra("startvideocall"), true);
            // A service must add FLAG_ACTIVITY_NEW_TASK to start an activity, since it has no task
            // of its own.
            startActivity(new Intent(this, VideoCallFrameActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (intent.hasExtra("answercall")) {
            sipProvider.answerCall();
        } else if (intent.hasExtra("endcall")) {
            sipProvider.hangUp();
        } else if (intent.hasExtra("startims")) {
            startActivity(new Intent(this, SendMessageActivity.class).putExtra("number", intent.getStringExtra("startims"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (intent.hasExtra("get_rate_duration")) {
            String callId = UUID.randomUUID().toString();
            // The answer comes back to onMessageAnswered under this Call-ID and goes to the
            // dialpad as a rate.
            sentMessages.put(callId, "rate");
            sipProvider.requestRateDuration(intent.getStringExtra("get_rate_duration"), callId);
        } else if (intent.hasExtra("changestatus")) {
            // A chat opened: tell it the state, and its contact's presence where it is known.
            onRegistrationChanged();
            // Presence is sent only when above zero, so a contact with no stored state leaves the
            // chat's display as it was.
            int presence = DataHelper.getInstance(this).getPresenceState(SendMessageActivity.contactNumber);
            if (presence > 0) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MESSAGE_INTENT).putExtra("status_changed", presence));
            }
        }
    }

    /** Stores an outgoing message as pending and sends it through the switch. */
    private void sendText(String number, String groupId, String text, String callId, String fileName) {
        if (fileName == null) {
            MessageRecord record = new MessageRecord();
            record.number = groupId == null ? number : getSharedPreferences("MobileDialer", MODE_PRIVATE).getString("username", "");
            record.groupId = groupId;
            record.messageContent = text;
            record.messageType = 0;
            record.deliveryStatus = 100;
            record.notification = 1;
            record.callerId = callId;
            record.date = System.currentTimeMillis();
            store(record);
        }
        // The kind lets onMessageAnswered tell a chat message from a rate or group request
        // answered under the same scheme.
        sentMessages.put(callId, groupId == null ? "text" : "group");
        sipProvider.sendInstantMessage(number, groupId, text, callId, fileName);
    }

    private void store(MessageRecord record) {
        if (record.groupId == null) {
            // Direct and group messages live in separate DataHelper tables, chosen by whether a
            // group id is set.
            DataHelper.getInstance(this).insertMessage(record);
        } else {
            DataHelper.getInstance(this).insertGroupMessage(record);
        }
    }

    /** Sets a message's delivery state, in whichever of the two tables holds it. */
    private void setStatus(String callId, int status) {
        // The caller does not know which table holds the message, so both are updated; the Call-ID
        // matches in only one.
        DataHelper.getInstance(this).updateMessageStatusByCallerId(callId, (short) status);
        DataHelper.getInstance(this).updateGroupMessageStatus(callId, (short) status);
    }

    /**
     * The switch answered a MESSAGE of ours: a message was delivered or not, a group was made, or
     * a rate came.
     */
    public void onMessageAnswered(String callId, int status, String groupId, String rateDuration) {
        // Removing the entry means a second answer with the same Call-ID finds no kind and changes
        // nothing.
        String kind = sentMessages.remove(callId);
        if ("rate".equals(kind)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(STATUS_INTENTS[0])
                    .putExtra("rate_duration", rateDuration == null ? "undefined" : rateDuration));
        } else if ("create".equals(kind)) {
            // A group creation that failed, with status 300 or above, sends nothing to the chat.
            if (status < 300) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MESSAGE_INTENT)
                        .putExtra("com.elvalio.itelmobiledialer.message.group_created", groupId));
            }
        } else if (kind != null) {
            // Any status below 300 counts as delivered: 202 is stored as 200, and 480 as 404.
            setStatus(callId, status < 300 ? 200 : 404);
        }
    }

    /**
     * A chat message arrived. It counts as read where its chat is open. A chat file is fetched
     * from the file server into the app's files and shows as loading until it is there.
     */
    public void onInstantMessage(String from, String groupId, String text, String callId, String fileName) {
        mainHandler.post(() -> {
            MessageRecord record = new MessageRecord();
            record.number = from;
            record.groupId = groupId;
            record.messageType = 1;
            record.deliveryStatus = 200;
            record.callerId = callId;
            record.date = System.currentTimeMillis();
            // The message is read at once only while the chat is resumed and shows this group, or,
            // for a direct message, this sender.
            boolean open = SendMessageActivity.activityResumed && (groupId != null
                    ? groupId.equals(SendMessageActivity.groupId) : from.equals(SendMessageActivity.contactNumber));
            record.notification = (short) (open ? 1 : 0);
            record.messageContent = text;
            if (fileName != null) {
                File directory = getExternalFilesDir("received");
                directory.mkdirs();
                File file = new File(directory, fileName);
                // The stored content points at the local file, the received text moves to
                // multimediaContent, and state 1000 marks it as loading until
                // onFileDownloadFinished.
                record.messageContent = "[file]:" + file.getAbsolutePath();
                record.multimediaContent = text;
                record.deliveryStatus = 1000;
                // The entry lets onFileDownloadFinished find this message's Call-ID by the file's
                // name.
                downloads.put(fileName, callId);
                SharedPreferences settings = getSharedPreferences("MobileDialer", MODE_PRIVATE);
                new ProfilePictureHelper(this).startFileDownload(settings.getString("username", ""),
                        settings.getString("password", ""), fileName, file, fileName, !open, this);
            }
            store(record);
        });
    }

    /**
     * A group's state from the switch. The user still among its members keeps the group and the
     * chat is told of the change; otherwise the user left or was removed.
     */
    public void onGroupInfo(String groupId, String name, String creator, String members) {
        mainHandler.post(() -> {
            String user = getSharedPreferences("MobileDialer", MODE_PRIVATE).getString("username", "");
            DataHelper store = DataHelper.getInstance(this);
            Intent intent = new Intent(MESSAGE_INTENT);
            // The members come as one string split on ";", and the user must equal one entry
            // exactly.
            if (Arrays.asList(members.split(";")).contains(user)) {
                // The first argument is 1 when the user created the group, else 0.
                store.insertGroup(user.equals(creator) ? 1 : 0, groupId, name, members);
                intent.putExtra("update_group_info", groupId);
            } else {
                store.clearGroupMembership(groupId);
                intent.putExtra("group_left", groupId);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        });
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
        // The registration thread is stopped before the provider, so it makes no more calls to a
        // stopped provider.
        registrationThread.stopRegistration();
        sipProvider.stop();
    }

    /** A chat file's row changed: the open chat and the IM tab reload. */
    public void refreshUi() {
        // Notifying messagesUri makes cursors watching it, such as the open chat's, load again.
        getContentResolver().notifyChange(DataHelper.messagesUri, null);
    }

    public void resetUi() {
        refreshUi();
    }

    public void onFileTransferFinished() {
        refreshUi();
    }

    /** Tells the user of a received file (or other news) with a notification. */
    public void showNotification(String title, String text, String extra) {
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The title's hash is the notification id, so a new notification with the same title
        // replaces the last one.
        notifications.notify(title.hashCode(), notification(title, text));
    }

    private Notification notification(String title, String text) {
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed on Android and keeps the existing
            // one, so this runs on every call.
            notifications.createNotificationChannel(new NotificationChannel("messages", getString(R.string.tile_im),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "messages") : new Notification.Builder(this);
        return builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(text).setAutoCancel(true).build();
    }

    /** Tells the dialpad the call's state, one of the call_* texts. */
    public void onCallStateChanged(int state) {
        // The state is a string resource id, which is turned into its text here.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(STATUS_INTENTS[0]).putExtra("call_state", getString(state)));
    }

    /** Writes a call that ended to the call log: its number, type, start time and duration in seconds. */
    public void onCallEnded(String number, int type, long start, long seconds) {
        mainHandler.post(() -> {
            ContactRecord call = new ContactRecord();
            call.number = number;
            // The type and duration are stored as given; the start is the call's start time, not
            // the time it ended.
            call.type = (short) type;
            call.date = start;
            call.duration = seconds;
            DataHelper.getInstance(this).insertCallLog(call);
        });
    }

    /** A phone book number is an account at the switch: it is stored as a subscriber. */
    public void onSubscriber(String number) {
        // Each subscriber is inserted on the main thread, in the order the switch reported them.
        mainHandler.post(() -> DataHelper.getInstance(this).insertSubscriber(number));
    }

    /** A subscriber's presence (1 available, 4 offline) and note; an open chat with it is told. */
    public void onPresence(String number, int state, String note) {
        mainHandler.post(() -> {
            DataHelper.getInstance(this).updatePresence(number, state, note);
            // Only a chat open with this number is told; other presence changes reach screens
            // through DataHelper alone.
            if (number.equals(SendMessageActivity.contactNumber)) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MESSAGE_INTENT).putExtra("status_changed", state));
            }
        });
    }

    /** Tells the dialpad that a call from that number rings. */
    public void onIncomingCall(String number) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(STATUS_INTENTS[0])
                .putExtra("call_state", getString(R.string.call_incoming)).putExtra("caller", number));
    }

    /**
     * Tells the screens the registration state and the balance that the switch gave. Once
     * registered, the in-app purchases that the billing server has not taken yet go again.
     */
    public void onRegistrationChanged() {
        if (SIPProvider.registered) {
            mainHandler.post(() -> {
                // Stored purchases are sent again on the main thread after each registration that
                // finds some still there.
                if (DataHelper.getInstance(this).hasInAppPurchases()) {
                    RechargeHelper.sendStoredInAppPurchases(this);
                }
            });
        }
        // An empty balance stays empty, so the screens show no balance until the switch gives one.
        String balance = SIPProvider.currentBalance.isEmpty() ? ""
                : getString(R.string.balance_text, SIPProvider.currentBalance, SIPProvider.currency);
        // The dialpad can read the balance text from this static field as well as from the
        // broadcast.
        ITelMobileDialerGUI.balanceText = balance;
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        for (String action : STATUS_INTENTS) {
            // Registration state and balance go in two separate broadcasts on each of the two
            // actions, four in all.
            broadcaster.sendBroadcast(new Intent(action)
                    .putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", SIPProvider.registered));
            broadcaster.sendBroadcast(new Intent(action)
                    .putExtra("com.elvalio.itelmobiledialer.message.update_balance", balance));
        }
    }

    /**
     * A chat file reached the file server, or did not. Once there, a message under the file
     * message's own id tells the contact or the group its name on the server; the switch's answer
     * then sets the message's state.
     */
    public void onFileUploadFinished(String toUser, String toGroup, String fileName, String filePath, String extraTag,
                                     String groupId, boolean ok) {
        String[] upload = uploads.remove(filePath);
        // A path with no entry was not started here or was already handled, so the result is
        // ignored.
        if (upload == null) {
            return;
        }
        if (ok) {
            // An empty group id means a direct message. The file message's own Call-ID is reused,
            // so the switch's answer updates the same row.
            sendText(toGroup.isEmpty() ? toUser : null, toGroup.isEmpty() ? null : toGroup, "", upload[3], fileName);
        } else {
            // A failed upload marks the file message undelivered with 404 under its Call-ID.
            setStatus(upload[3], 404);
        }
    }

    /** A chat file came from the file server, or did not: the file messages still pending then failed. */
    public void onFileDownloadFinished(String fileName, Boolean ok, boolean notify) {
        String callId = downloads.remove(fileName);
        if (!ok) {
            // On failure the row is not looked up by Call-ID; DataHelper's markFileMessagesFailed
            // is called instead.
            DataHelper.getInstance(this).markFileMessagesFailed();
        } else if (callId != null) {
            // A download with no tracked Call-ID changes no message state.
            setStatus(callId, 200);
        }
    }

    @Override
    public void onDestroy() {
        // The receiver goes first, so no request reaches a provider that is being stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(guiReceiver);
        stopSipProvider();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; screens reach the service only through local broadcasts.
        return null;
    }
}
