/*
 * Keeps one UDP socket connected to the operator's SIP switch, and sends every request and answer
 * the provider makes through it. A single reader thread parses each datagram in onMessage, which
 * routes requests by method and answers by the method in their CSeq header. Call state
 * (callCallId, callee, calleeTag, incomingInvite and the media sockets) and the file offers
 * (offeredFiles, offeredPorts) are shared between that thread and the app's callers, so the call
 * methods are synchronized on the provider. start() must run after loadSettings(), since every
 * request reads the switch's host from the shared StunInfo, and registration must come before
 * presence and subscriptions.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DensityUtil;
import com.ivitta_apps_limited.hya.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.sip.SipRegistrationThread;
import callbacks.ServerUrls;
import file.transfer.FileReceiveManager;
import file.transfer.FileSenderQueue;
import file.transfer.SdpFileDescriptor;
import media.rtp.MediaSession;
import media.rtp.SocketPool;
import app.sip.SipTokens;

/**
 * The SIP side of the dialer: it holds the operator's settings, registers the user saved in the
 * "MobileDialer" preferences with the operator's SIP switch over UDP, answering the switch's
 * digest challenge (RFC 2617), and publishes the user's presence. Once registered it watches the
 * presence of the phone book's numbers (SUBSCRIBE): a number the switch takes is a subscriber, and
 * each NOTIFY gives its presence. Chat messages and the group requests go to the switch as SIP
 * MESSAGE requests; the X-Group headers name a group, the group operation and its name and
 * members, and X-File a chat file that the file server holds.
 * A call is an INVITE with an SDP offer of G.729 audio on the call's media socket; the answer's
 * SDP gives the far end's media address, whose RTP the MediaSession plays, and BYE ends it. An
 * incoming call rings until the user answers (200 with the same offer) or declines it, or the
 * caller cancels it.
 * A file goes peer to peer: a file INVITE offers it (RFC 5547's file-selector) on a UDP port,
 * the answer gives the receiver's port, and FileSenderQueue and FileReceiveManager move the
 * chunks. DialerService owns one and stores what the switch answers.
 */
public class SIPProvider {
    private static final String TAG = "SIPProvider";
    /**
     * Matches one digest parameter, quoted or bare: in `realm="sw", nonce=ab12` group 2 holds "sw"
     * for realm, and group 3 holds "ab12" for nonce.
     */
    private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))");
    /**
     * Process-wide settings, built once by loadSettings and read by every request this class
     * builds.
     */
    private static StunInfo stunInfo;

    /** Whether the switch holds the user's registration. */
    public static volatile boolean registered;
    /** Whether the switch took the user's presence, which the IM needs. */
    public static volatile boolean imRegistered;
    /** The balance and its currency, as the switch last gave them. */
    public static volatile String currentBalance = "";
    /**
     * Set from the Currency= part of a successful REGISTER answer, up to its first ';'.
     */
    public static volatile String currency = "";

    /** Whether calls between subscribers are free, as the operator's settings say. */
    public static boolean freeCallEnabled;

    /** The call's media socket and session, and whether the ring-back tone or playback is on. */
    public DatagramSocket mediaSocket;
    public MediaSession mediaSession;
    /**
     * While true, onInviteAnswered does not reconfigure the session again for further provisional
     * answers; removeCall and the final answers clear it.
     */
    public volatile boolean rbtPlaying;
    public volatile boolean playbackPaused;
    /** The video call's RTP socket, the bytes of call audio played, and the bypass relays. */
    public static DatagramSocket videoSocket;
    /**
     * Static like videoSocket, so it is shared by every provider in the process rather than held
     * per call.
     */
    public static volatile long playedBytes;
    public static final List<SocketAddress> socialBypassAddresses = new CopyOnWriteArrayList<>();
    /**
     * Only made when the settings enable the social bypass; while it exists, sendMedia sends
     * through it instead of mediaSocket.
     */
    private SocketPool socketPool;
    /**
     * Taken from the far end's SDP, either from the INVITE or from the answer to ours; sendMedia
     * drops packets while it is null.
     */
    private SocketAddress remoteMediaAddress;
    /** The call's Call-ID while there is one, the far end's number and tag, and an incoming call's INVITE while it rings. */
    private String callCallId;
    /**
     * The far end's user part, used in the Request-URI and To header of the ACK and the BYE.
     */
    private String callee;
    /**
     * Stays null until a final answer to our INVITE or the From tag of an incoming one sets it; it
     * is appended as ";tag=" in the in-call requests.
     */
    private String calleeTag;
    /**
     * Non-null only between the INVITE's 180 and its answer, decline or cancel; hangUp and CANCEL
     * check it to tell a ringing call from a call that is up.
     */
    private ByteArray incomingInvite;
    /** Whether the call came in, and when it started and was answered (0 until then), for the call log. */
    private boolean incomingCall;
    private long callStart;
    /**
     * The gap between this and the end of the call is the talk time that removeCall reports.
     */
    private long callAnswered;

    /** The files sent and received; each file INVITE offered, by Call-ID, and its port. */
    public final FileSenderQueue fileSenderQueue;
    private final FileReceiveManager fileReceiveManager;
    /**
     * Keyed by the file INVITE's Call-ID. onMessage checks this map to tell a file INVITE's answer
     * from a call's, so entries must be removed once the transfer ends.
     */
    private final Map<String, SdpFileDescriptor> offeredFiles = new ConcurrentHashMap<>();
    /**
     * The local port put in the offer's SDP, which the sender is later told to use.
     */
    private final Map<String, Integer> offeredPorts = new ConcurrentHashMap<>();

    /** REGISTER requests sent since the switch last answered one. */
    public int registrationUnrepliedCount;

    private final DialerService dialerService;
    private final SharedPreferences preferences;
    /**
     * Every REGISTER reuses this one Call-ID, so the switch sees refreshes as one registration;
     * all other requests get a fresh UUID.
     */
    private final String callId = UUID.randomUUID().toString();
    /**
     * One From tag for every request, also used as the PIDF tuple id and as the To tag added to
     * answers that lack one.
     */
    private final String fromTag = Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE));
    /** CSeq numbers of the REGISTER and PUBLISH requests that carried credentials. */
    private final Set<Integer> authorizedRequests = new HashSet<>();
    private DatagramSocket socket;
    /** The PIDF body of the presence last published. */
    private String presenceBody;
    /**
     * One counter shared by every method; request() increments it, so each request gets the next
     * number, e.g. a REGISTER at 7 is answered and its authorized retry goes out as 8.
     */
    private int cseq;
    /**
     * Counts digest answers that use qop; it is never reset, so nc keeps rising across challenges.
     */
    private int nonceCount;

    public SIPProvider(DialerService dialerService) {
        this.dialerService = dialerService;
        // The same preferences hold the username and password read by username() and authorize().
        preferences = dialerService.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        fileSenderQueue = new FileSenderQueue(this);
        fileReceiveManager = new FileReceiveManager(this);
    }

    public static StunInfo getStunInfo() {
        return stunInfo;
    }

    /**
     * Only the first call builds the settings and sets the billing URL and the free-call flag;
     * later calls return the same StunInfo whatever context they pass.
     */
    public static synchronized StunInfo loadSettings(Context context) {
        if (stunInfo == null) {
            stunInfo = new StunInfo(context.getApplicationContext());
            // The billing URL from the settings is used as the base, with the package API path
            // appended.
            ServerUrls.url = stunInfo.billingUrl + "api/packageAPI.jsp";
            freeCallEnabled = context.getResources().getBoolean(R.bool.free_call_enabled);
        }
        return stunInfo;
    }

    public DialerService getContext() {
        return dialerService;
    }

    public DialerService getDialerService() {
        return dialerService;
    }

    public Context getAppContext() {
        return dialerService.getApplicationContext();
    }

    /** Opens the socket towards the switch and starts reading its answers. */
    public synchronized void start() throws IOException {
        socket = new DatagramSocket();
        socket.connect(new InetSocketAddress(stunInfo.switchHost, stunInfo.switchPort));
        // The thread keeps the socket it was started with, so it ends when that socket closes even
        // if start() has since opened another one.
        DatagramSocket receiving = socket;
        new Thread(() -> receive(receiving), "SIPReceiver").start();
    }

    public synchronized void stop() {
        // Ends any call and logs it before the socket goes away, so nothing more can reach the
        // switch.
        removeCall();
        fileSenderQueue.stopThread();
        if (socket != null) {
            socket.close();
            socket = null;
        }
        // Marks the user unregistered locally without sending an unregister to the switch.
        setRegistered(false);
    }

    /**
     * The count goes back to 0 when any final answer to a REGISTER arrives, so it counts REGISTERs
     * the switch left unanswered; an expiry of 0 asks the switch to drop the registration.
     */
    public void sendRegistration(int expiry) {
        registrationUnrepliedCount++;
        send(request("REGISTER", "sip:" + stunInfo.switchHost, expiry, null, null));
    }

    /**
     * Calls a number through the switch, offering G.729 audio on a new media socket and, for a
     * video call, H.263 video on a new video socket.
     */
    public synchronized void startCall(String number, boolean video) {
        // Only one call at a time, and none before start().
        if (callCallId != null || socket == null) {
            return;
        }
        try {
            mediaSocket = new DatagramSocket();
            // Static, so a new call replaces the previous video socket, or clears it for an audio
            // call.
            videoSocket = video ? new DatagramSocket() : null;
        } catch (SocketException e) {
            // Failing to open a socket ends the attempt before any state is set, so callCallId
            // stays null.
            dialerService.onCallStateChanged(R.string.call_failed);
            return;
        }
        if (mediaSession == null) {
            mediaSession = new MediaSession(this);
        }
        if (stunInfo.enableSocialBypass == 1 && socketPool == null) {
            socketPool = new SocketPool(this);
        }
        // Setting the Call-ID marks the call as existing; onMessage matches answers and BYEs
        // against it.
        callCallId = UUID.randomUUID().toString();
        callee = number;
        calleeTag = null;
        startLogging(false);
        // The address the connected socket uses towards the switch, which goes into the Contact
        // and the SDP as this phone's address.
        String host = socket.getLocalAddress().getHostAddress();
        send(request("INVITE", "sip:" + number + "@" + stunInfo.switchHost, number, callCallId, -1, "Contact: <sip:" + username()
                + "@" + host + ":" + socket.getLocalPort() + ">\r\nContent-Type: application/sdp\r\n", callSdp()));
        dialerService.onCallStateChanged(R.string.call_calling);
    }

    /** The call's media offer: G.729 audio on the media socket and, for a video call, H.263 on the video socket. */
    private String callSdp() {
        // With a media socket on port 4000 and no video, this offers "m=audio 4000 RTP/AVP 18";
        // the video line appears only while videoSocket is open.
        String host = socket.getLocalAddress().getHostAddress();
        return "v=0\r\no=" + username() + " 1 1 IN IP4 " + host + "\r\ns=call\r\nc=IN IP4 " + host + "\r\nt=0 0\r\nm=audio "
                + mediaSocket.getLocalPort() + " RTP/AVP 18\r\na=rtpmap:18 G729/8000\r\n"
                + (videoSocket != null ? "m=video " + videoSocket.getLocalPort() + " RTP/AVP 34\r\na=rtpmap:34 H263/90000\r\n" : "");
    }

    /**
     * A call to the user: it rings (180, with the ring-back tone) and the dialpad is told who calls,
     * unless there is a call already, which makes the user busy (486).
     */
    private synchronized void onCallInvite(ByteArray invite, String text) {
        String inviteCallId = header(invite, SipTokens.callIdHeader);
        // A retransmitted INVITE for the call already held is ignored instead of being answered
        // busy.
        if (inviteCallId.equals(callCallId)) {
            return;
        }
        if (callCallId != null) {
            answer(invite, "486 Busy Here", null);
            return;
        }
        try {
            mediaSocket = new DatagramSocket();
        } catch (SocketException e) {
            // Nothing has been recorded yet, so the call is refused without logging.
            answer(invite, "500 Server Internal Error", null);
            return;
        }
        if (mediaSession == null) {
            mediaSession = new MediaSession(this);
        }
        String from = header(invite, SipTokens.fromHeader);
        callCallId = inviteCallId;
        startLogging(true);
        callee = userOf(from);
        calleeTag = tagOf(from);
        incomingInvite = invite;
        // The caller's media address is kept now, so answering can send media at once.
        InetSocketAddress media = sdpAddress(text, "audio");
        if (media != null) {
            setRemoteMediaAddress(media);
        }
        answer(invite, "180 Ringing", null);
        rbtPlaying = true;
        // The session is reconfigured after rbtPlaying is set, so it picks up the ring-back state.
        mediaSession.reconfigure();
        dialerService.onIncomingCall(callee);
    }

    /** Answers the ringing call with the media offer, and its media starts. */
    public synchronized void answerCall() {
        if (incomingInvite == null) {
            return;
        }
        // The 200 carries the same kind of offer as an outgoing call: this phone's address and the
        // media socket's port.
        answer(incomingInvite, "200 OK", callSdp());
        incomingInvite = null;
        // A non-zero answer time makes removeCall log the call as answered incoming (1) instead of
        // missed (2).
        callAnswered = System.currentTimeMillis();
        rbtPlaying = false;
        // Sends one packet to the far end's media address, which removeCall keeps no longer than
        // the call.
        openMediaPath();
        dialerService.onCallStateChanged(R.string.call_in_progress);
    }

    /** Ends the call with a BYE, or declines a call that rings (603). */
    public synchronized void hangUp() {
        if (callCallId == null) {
            return;
        }
        // A call that still rings has no dialog yet, so it is declined with a final answer instead
        // of a BYE.
        if (incomingInvite != null) {
            answer(incomingInvite, "603 Decline", null);
            removeCall();
            dialerService.onCallStateChanged(R.string.call_ended);
            return;
        }
        // The BYE goes in the call's dialog: same Call-ID and the far end's tag, e.g. To
        // "<sip:bob@host>;tag=ab".
        send(request("BYE", "sip:" + callee + "@" + stunInfo.switchHost, callee + ";tag=" + calleeTag, callCallId, -1, null, null));
        removeCall();
        dialerService.onCallStateChanged(R.string.call_ended);
    }

    /**
     * Offers a file to a user under callId, on a UDP port the sender then binds. A file that is not
     * there fails at once.
     */
    public synchronized void sendInvite(ByteArray to, SdpFileDescriptor file, String fileCallId) {
        // A missing path or a stopped provider is reported to the queue as 404 under the same
        // Call-ID, and nothing is stored.
        if (file.getFilePath() == null || socket == null) {
            fileSenderQueue.onSendingError(404, fileCallId);
            return;
        }
        // The port is 30000 plus the random number's remainder by 1000, e.g. 12345 gives 30345.
        int port = 30000 + DensityUtil.nextRandomInt() % 1000;
        // Stored before the INVITE goes out, so onMessage can recognise the answer by its Call-ID.
        offeredFiles.put(fileCallId, file);
        offeredPorts.put(fileCallId, port);
        String host = socket.getLocalAddress().getHostAddress();
        // The offer is send-only and names the file's name, type, size and MD5 hash for the
        // receiver; chunks are 1024 bytes.
        send(request("INVITE", "sip:" + to + "@" + stunInfo.switchHost, to.toString(), fileCallId, -1,
                "Content-Type: application/sdp\r\n", fileSdp(host, port) + "a=sendonly\r\na=file-selector:name:\"" + file.getFileName()
                        + "\" type:" + file.getMimeType() + " size:" + file.getFileSize() + " hash:md5:" + file.getHashKey()
                        + "\r\na=file-disposition:attachment\r\na=chunk-size:1024\r\na=zipped:false\r\n"));
    }

    private String fileSdp(String host, int port) {
        // An "m=message" line with the port, which sdpAddress looks for with kind "message".
        return "v=0\r\no=" + username() + " 1 1 IN IP4 " + host + "\r\ns=file\r\nc=IN IP4 " + host + "\r\nt=0 0\r\nm=message "
                + port + " UDP *\r\n";
    }

    /** The file INVITE under callId is done with. */
    public void removeCall(String fileCallId) {
        // Removing the Call-ID makes later answers under it no longer count as file answers in
        // onMessage.
        offeredFiles.remove(fileCallId);
        offeredPorts.remove(fileCallId);
    }

    public void onFileTransferEnded(String fileCallId) {
        removeCall(fileCallId);
    }

    /** The answer to a file INVITE of ours: the receiver's port, or a refusal. */
    private void onFileInviteAnswered(ByteArray answer, String text, int status, String fileCallId) {
        // Provisional answers (1xx) are ignored; only a final answer settles the offer.
        if (status < 200) {
            return;
        }
        SdpFileDescriptor file = offeredFiles.get(fileCallId);
        Integer port = offeredPorts.get(fileCallId);
        String to = header(answer, SipTokens.toHeader);
        String user = userOf(to);
        // Every final answer is acknowledged in the dialog the receiver's To tag opened, refused
        // or not.
        send(request("ACK", "sip:" + user + "@" + stunInfo.switchHost, user + ";tag=" + tagOf(to), fileCallId, -1, null, null));
        InetSocketAddress receiver = sdpAddress(text, "message");
        // A refusal, an offer already forgotten, or an answer without a message media line all end
        // the offer and go to the queue with the answer's status.
        if (status >= 300 || file == null || receiver == null) {
            removeCall(fileCallId);
            fileSenderQueue.onSendingError(status, fileCallId);
            return;
        }
        // The sender binds the port named in the offer and sends to the port the receiver answered
        // with.
        fileSenderQueue.startFileSending(port, receiver, file.getFilePath(), file.getFileName(), fileCallId);
    }

    /** A file offered to the user: it is received on a port the answer announces. */
    private void onFileInvite(ByteArray message, String text) {
        InetSocketAddress sender = sdpAddress(text, "message");
        // An offer with no address to reach the sender is refused, and nothing is started.
        if (sender == null) {
            answer(message, "488 Not Acceptable Here", null);
            return;
        }
        // The port comes from the port seed the same way as an offer's port, e.g. a seed of 2500
        // gives 30500.
        int port = 30000 + DensityUtil.getPortSeed() % 1000;
        // The receiver is asked to start before the 200 goes out, so it is set up by the time the
        // sender learns the port.
        fileReceiveManager.startReceiving(new SdpFileDescriptor(message), port, sender, userOf(header(message, SipTokens.fromHeader)),
                header(message, SipTokens.callIdHeader));
        answer(message, "200 OK", fileSdp(socket.getLocalAddress().getHostAddress(), port));
    }

    public void setRemoteMediaAddress(SocketAddress address) {
        remoteMediaAddress = address;
    }

    private void startLogging(boolean incoming) {
        incomingCall = incoming;
        callStart = System.currentTimeMillis();
        callAnswered = 0;
    }

    /**
     * Stops the call's media and forgets the call, which goes to the call log: outgoing (0), or
     * incoming (1) and missed (2) as it was answered or not, with its talk time in seconds.
     */
    public synchronized void removeCall() {
        if (callCallId != null) {
            // Outgoing calls are 0 whether answered or not; an incoming call answered at any time
            // is 1, otherwise 2.
            int type = !incomingCall ? 0 : callAnswered > 0 ? 1 : 2;
            // Talk time counts from the answer, truncated to seconds: answered at 10,000 ms and
            // ended at 75,500 ms gives 65.
            dialerService.onCallEnded(callee, type, callStart, callAnswered > 0 ? (System.currentTimeMillis() - callAnswered) / 1000 : 0);
        }
        rbtPlaying = false;
        // The socket closes first, which frees a receiver waiting on it.
        if (mediaSocket != null) {
            mediaSocket.close();
            mediaSocket = null;
        }
        if (videoSocket != null) {
            videoSocket.close();
            videoSocket = null;
        }
        // The session stays allocated for the next call; only its receiving stops.
        if (mediaSession != null) {
            mediaSession.stopReceiving();
            mediaSession.stopReceiver();
        }
        if (socketPool != null) {
            socketPool.closeReceivers();
            // Dropped so the next call decides again whether to use a pool.
            socketPool = null;
        }
        remoteMediaAddress = null;
        // Clearing the Call-ID last lets later answers or BYEs under it find no call.
        callCallId = null;
        incomingInvite = null;
    }

    /** The switch's answer to the call's INVITE: ringing, answered, or refused. */
    private synchronized void onInviteAnswered(ByteArray answer, String text, int status) {
        // 100 Trying and answers after the call has ended are ignored.
        if (status < 180 || callCallId == null) {
            return;
        }
        if (status < 200) {
            // Only the first provisional answer starts the ring-back and reports ringing; later
            // 180s or 183s change nothing.
            if (!rbtPlaying) {
                rbtPlaying = true;
                mediaSession.reconfigure();
                dialerService.onCallStateChanged(R.string.call_ringing);
            }
            return;
        }
        // The final answer's To tag opens the dialog that the ACK and a later BYE use.
        calleeTag = tagOf(header(answer, SipTokens.toHeader));
        send(request("ACK", "sip:" + callee + "@" + stunInfo.switchHost, callee + ";tag=" + calleeTag, callCallId, -1, null, null));
        // A refused call is logged as outgoing and cleared after the ACK.
        if (status >= 300) {
            removeCall();
            dialerService.onCallStateChanged(R.string.call_failed);
            return;
        }
        // Without an audio address in the answer, the media address from earlier stays in place.
        InetSocketAddress media = sdpAddress(text, "audio");
        if (media != null) {
            setRemoteMediaAddress(media);
        }
        // Set before openMediaPath and state reporting, so a BYE that follows is logged with talk
        // time.
        callAnswered = System.currentTimeMillis();
        if (!rbtPlaying) {
            mediaSession.reconfigure();
        }
        rbtPlaying = false;
        openMediaPath();
        dialerService.onCallStateChanged(R.string.call_in_progress);
    }

    /** An RTP packet with a silence frame opens the media path towards the phone. */
    private void openMediaPath() {
        sendMedia(new byte[] {(byte) 0x80, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    }

    private void sendMedia(byte[] data) {
        // Read once into a local, since removeCall may clear the field from another thread while
        // this runs.
        SocketAddress to = remoteMediaAddress;
        if (to == null) {
            return;
        }
        DatagramPacket packet = new DatagramPacket(data, data.length, to);
        if (socketPool != null) {
            socketPool.send(packet);
        } else {
            try {
                mediaSocket.send(packet);
            } catch (IOException e) {
                Log.w(TAG, "media send failed: " + e.getMessage());
            }
        }
    }

    /**
     * Sends a chat message under callId: to a user, or to a group's members where groupId is set.
     * fileName names a chat file on the file server that the message carries.
     */
    public void sendInstantMessage(String to, String groupId, String text, String callId, String fileName) {
        // A group message goes to the group's id as user part, with X-Group naming it as well.
        String target = groupId != null ? groupId : to;
        String headers = "Content-Type: text/plain;charset=UTF-8\r\n" + (groupId != null ? "X-Group: " + groupId + "\r\n" : "")
                + (fileName != null ? "X-File: " + fileName + "\r\n" : "");
        send(request("MESSAGE", "sip:" + target + "@" + stunInfo.switchHost, target, callId, -1, headers, text));
    }

    /** Asks the switch, under callId, the rate of calls to a dialling code. */
    public void requestRateDuration(String countryCode, String callId) {
        // The answer's X-Rate-Duration header comes back through onMessageAnswered under the same
        // Call-ID.
        send(request("MESSAGE", "sip:rate@" + stunInfo.switchHost, "rate", callId, -1, "X-Rate-Prefix: " + countryCode + "\r\n", null));
    }

    /**
     * Asks the switch to create (members and name), add or remove members of, rename or leave a
     * group, under callId.
     */
    public void sendGroupRequest(String action, String groupId, String name, String members, String callId) {
        // Each optional header is left out when its value is null, so a leave request carries only
        // the action and the group.
        String headers = "X-Group-Action: " + action + "\r\n" + (groupId != null ? "X-Group: " + groupId + "\r\n" : "")
                + (name != null ? "X-Group-Name: " + name + "\r\n" : "") + (members != null ? "X-Group-Members: " + members + "\r\n" : "");
        send(request("MESSAGE", "sip:groups@" + stunInfo.switchHost, "groups", callId, -1, headers, null));
    }

    /** Publishes the user's presence: the IM status and the note the user set. */
    public void publishPresence(String status, String note) {
        String entity = "sip:" + username() + "@" + stunInfo.switchHost;
        // The body is kept so that a digest challenge can be answered by resending the same
        // presence.
        presenceBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:im=\"urn:ietf:params:xml:ns:pidf:im\" entity=\"" + entity + "\">\r\n"
                + "<tuple id=\"" + fromTag + "\"><status><basic>open</basic><im:im>" + status + "</im:im></status>"
                + "<contact priority=\"1\">" + entity + "</contact><note>" + note + "</note></tuple>\r\n</presence>\r\n";
        // Sent without credentials first; a 401 answer leads authorize() to resend it with them.
        send(publishRequest(""));
    }

    /** The PUBLISH of the presence last published, with the credentials' header where the switch asked for them. */
    private ByteArray publishRequest(String authorization) {
        // The PUBLISH uses the registration's expiry, so presence lasts as long as a registration.
        return request("PUBLISH", "sip:" + username() + "@" + stunInfo.switchHost, SipRegistrationThread.registrationExpiry,
                "Event: presence\r\nContent-Type: application/pidf+xml\r\n" + authorization, presenceBody);
    }

    /**
     * Watches the presence of each number in the phone book, written as the app writes numbers
     * for the switch (digits only).
     */
    private void subscribePresence() {
        // A set keeps one SUBSCRIBE per number, in the phone book's order, however often the
        // number is stored.
        Set<String> numbers = new LinkedHashSet<>();
        try (Cursor phones = dialerService.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            while (phones != null && phones.moveToNext()) {
                // Strips everything but digits: "+1 (555) 010-2000" becomes "15550102000".
                String number = phones.getString(0).replaceAll("\\D", "");
                if (!number.isEmpty()) {
                    numbers.add(number);
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "phone book not readable: " + e.getMessage());
        }
        for (String number : numbers) {
            // Each subscription is its own dialog with a fresh Call-ID, lasting 3600 seconds.
            send(request("SUBSCRIBE", "sip:" + number + "@" + stunInfo.switchHost, number, UUID.randomUUID().toString(), 3600,
                    "Event: presence\r\nAccept: application/pidf+xml\r\n", null));
        }
    }

    /** A watched number's presence: open is available (1), closed offline (4), with its note. */
    private void onPresenceNotify(ByteArray message, String text) {
        // Answered before parsing, so the switch gets its 200 even if the body has no presence in
        // it.
        answerOk(message);
        Matcher basic = Pattern.compile("<basic>(\\w+)</basic>").matcher(text);
        Matcher note = Pattern.compile("<note>([^<]*)</note>").matcher(text);
        // Any basic status other than "open", or none at all, counts as offline (4); a missing
        // note is passed as a single space.
        dialerService.onPresence(userOf(header(message, SipTokens.fromHeader)),
                basic.find() && basic.group(1).equals("open") ? 1 : 4, note.find() ? note.group(1) : " ");
    }

    /** Keeps the path to the switch open with an OPTIONS request. */
    public void refreshSocialBypass() {
        // Sent with an expiry of -1, so it carries no Expires header.
        send(request("OPTIONS", "sip:" + stunInfo.switchHost, -1, null, null));
    }

    private String username() {
        return preferences.getString("username", "");
    }

    private ByteArray request(String method, String uri, int expiry, String headers, String body) {
        // Only REGISTER reuses the fixed Call-ID; the To user is the user's own name.
        return request(method, uri, username(), method.equals("REGISTER") ? callId : UUID.randomUUID().toString(), expiry, headers, body);
    }

    /**
     * Synchronized so that the CSeq number and the message stay paired when several threads build
     * requests.
     */
    private synchronized ByteArray request(String method, String uri, String to, String callId, int expiry, String headers, String body) {
        cseq++;
        String user = username();
        String local = socket == null ? "0.0.0.0:0" : socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
        ByteArray message = new ByteArray();
        // A "user;tag=..." recipient is a dialog's far end, whose tag goes after the address.
        String toUser = to.contains(";") ? to.substring(0, to.indexOf(';')) : to;
        // For "bob;tag=ab" the user is "bob" and the tag part ";tag=ab", giving To
        // "<sip:bob@host>;tag=ab"; a plain "bob" leaves the tag part empty.
        String toTag = to.substring(toUser.length());
        message.append(method + " " + uri + " SIP/2.0\r\n")
                .append(SipTokens.viaHeader).append(" SIP/2.0/UDP " + local + ";branch=z9hG4bK" + UUID.randomUUID() + ";rport\r\n")
                .append(SipTokens.maxForwardsHeader).append(" 70\r\n")
                .append(SipTokens.fromHeader).append(" <sip:" + user + "@" + stunInfo.switchHost + ">;" + SipTokens.tagParam + fromTag + "\r\n")
                .append(SipTokens.toHeader).append(" <sip:" + toUser + "@" + stunInfo.switchHost + ">" + toTag + "\r\n")
                .append(SipTokens.callIdHeader).append(" " + callId + "\r\n")
                .append(SipTokens.cseqHeader).append(" " + cseq + " " + method + "\r\n");
        if (method.equals("REGISTER")) {
            message.append("Contact: <sip:" + user + "@" + local + ">;expires=" + expiry + "\r\n");
        }
        // A negative expiry leaves the Expires header out.
        if (expiry >= 0) {
            message.append("Expires: " + expiry + "\r\n");
        }
        if (headers != null) {
            message.append(headers);
        }
        // Content-Length counts the UTF-8 bytes, not the characters, so non-ASCII text is measured
        // right.
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        message.append("User-Agent: " + stunInfo.operatorName + "\r\nContent-Length: " + content.length + "\r\n\r\n");
        return message.append(content, 0, content.length);
    }

    private void send(ByteArray message) {
        DatagramSocket current;
        // Only reading the field is locked; the send itself runs outside the lock so it does not
        // block the call methods.
        synchronized (this) {
            current = socket;
        }
        // After stop() messages are dropped without notice.
        if (current == null) {
            return;
        }
        try {
            current.send(new DatagramPacket(message.arr, message.length));
        } catch (IOException e) {
            Log.w(TAG, "send failed: " + e.getMessage());
        }
    }

    private void receive(DatagramSocket from) {
        // One buffer for the life of the thread; a datagram longer than 8192 bytes is cut to that
        // size.
        byte[] buffer = new byte[8192];
        while (!from.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                from.receive(packet);
            } catch (IOException e) {
                // Closing the socket in stop() makes receive throw, which ends the thread.
                return;
            }
            onMessage(new ByteArray(packet.getData(), packet.getLength()));
        }
    }

    /** Handles a MESSAGE from the switch, or its answer to a request of ours. */
    void onMessage(ByteArray message) {
        String text = message.toString();
        if (text.startsWith("MESSAGE ")) {
            onInstantMessage(message, text);
            return;
        }
        // A file offer is also an INVITE, so it is told apart by its file-selector before the call
        // check.
        if (text.startsWith("INVITE ") && text.contains("a=file-selector:")) {
            onFileInvite(message, text);
            return;
        }
        if (text.startsWith("INVITE ")) {
            onCallInvite(message, text);
            return;
        }
        if (text.startsWith("NOTIFY ")) {
            onPresenceNotify(message, text);
            return;
        }
        if (text.startsWith("CANCEL ")) {
            // The CANCEL itself gets its 200 at once; the INVITE it cancels gets 487 below.
            answerOk(message);
            synchronized (this) {
                // The caller gave up before the answer: the call is over (487).
                if (incomingInvite != null && header(message, SipTokens.callIdHeader).equals(callCallId)) {
                    answer(incomingInvite, "487 Request Terminated", null);
                    removeCall();
                    dialerService.onCallStateChanged(R.string.call_ended);
                }
            }
            return;
        }
        if (text.startsWith("BYE ")) {
            answerOk(message);
            synchronized (this) {
                // The 200 goes out for any BYE, but only one in the current call's Call-ID ends
                // the call.
                if (header(message, SipTokens.callIdHeader).equals(callCallId)) {
                    removeCall();
                    dialerService.onCallStateChanged(R.string.call_ended);
                }
            }
            return;
        }
        if (!text.startsWith("SIP/2.0 ")) {
            return;
        }
        // "SIP/2.0 " is 8 characters, so characters 8 to 10 are the status: "SIP/2.0 180 Ringing"
        // gives 180.
        int status = Integer.parseInt(text.substring(8, 11));
        ByteArray cseqValue = new ByteArray();
        message.getStrValueUptoSlashR(SipTokens.cseqHeader, cseqValue, 64);
        String[] cseqParts = cseqValue.toString().trim().split("\\s+");
        // The CSeq value "8 REGISTER" gives number 8, which authorize may have recorded, and
        // method REGISTER.
        int number = Integer.parseInt(cseqParts[0]);
        String method = cseqParts[1];
        String answeredCallId = header(message, SipTokens.callIdHeader);
        // Answers to INVITE are matched first to the call, then to a file offer; others under an
        // unknown Call-ID are ignored.
        if (method.equals("INVITE") && answeredCallId.equals(callCallId)) {
            onInviteAnswered(message, text, status);
        } else if (method.equals("INVITE") && offeredFiles.containsKey(answeredCallId)) {
            onFileInviteAnswered(message, text, status, answeredCallId);
        } else if (method.equals("MESSAGE") && status >= 200) {
            dialerService.onMessageAnswered(header(message, SipTokens.callIdHeader), status, header(message, "X-Group:"),
                    header(message, "X-Rate-Duration:"));
        } else if (method.equals("PUBLISH") && status == 401 && !authorizedRequests.contains(number)) {
            authorize(message, "PUBLISH");
        } else if (method.equals("PUBLISH")) {
            // Any other final or provisional answer sets the flag: only a 2xx leaves the presence
            // taken.
            imRegistered = status >= 200 && status < 300;
        } else if (method.equals("SUBSCRIBE") && status >= 200 && status < 300) {
            // The number is an account: it is a subscriber.
            dialerService.onSubscriber(userOf(header(message, SipTokens.toHeader)));
        } else if (method.equals("REGISTER") && status >= 200) {
            registrationUnrepliedCount = 0;
            // A 401 to a REGISTER that already carried credentials counts as refused below.
            if (status == 401 && !authorizedRequests.contains(number)) {
                authorize(message, "REGISTER");
            } else if (status < 300) {
                onRegistered(message);
            } else {
                Log.w(TAG, "registration refused: " + status);
                // A refused registration also clears the balance shown.
                currentBalance = "";
                if (status == 403) {
                    // The switch refused the saved credentials: the dialpad asks for them again.
                    preferences.edit().remove("password").putBoolean("first_launch", true).commit();
                }
                setRegistered(false);
            }
        }
    }

    /** Takes a chat message or a group's new state from the switch, and says it arrived. */
    private void onInstantMessage(ByteArray message, String text) {
        String callIdValue = header(message, SipTokens.callIdHeader);
        answerOk(message);
        String groupId = header(message, "X-Group:");
        // A group's state is reported as group info instead of as a chat message.
        if ("info".equals(header(message, "X-Group-Action:"))) {
            dialerService.onGroupInfo(groupId, header(message, "X-Group-Name:"), header(message, "X-Group-Creator:"),
                    header(message, "X-Group-Members:"));
            return;
        }
        // The body is everything after the blank line that ends the headers.
        dialerService.onInstantMessage(userOf(header(message, SipTokens.fromHeader)), groupId, text.substring(text.indexOf("\r\n\r\n") + 4), callIdValue,
                header(message, "X-File:"));
    }

    /** Answers a request of the switch's with 200 OK. */
    private void answerOk(ByteArray message) {
        answer(message, "200 OK", null);
    }

    /** Answers a request of the switch's, with an SDP body where one is given. */
    private void answer(ByteArray message, String status, String sdp) {
        String to = header(message, SipTokens.toHeader);
        byte[] body = sdp == null ? new byte[0] : sdp.getBytes(StandardCharsets.UTF_8);
        // Via, From, Call-ID and CSeq are copied from the request so the switch can match the
        // answer to it.
        send(new ByteArray("SIP/2.0 " + status + "\r\n").append(SipTokens.viaHeader).append(" " + header(message, SipTokens.viaHeader) + "\r\n")
                .append(SipTokens.fromHeader).append(" " + header(message, SipTokens.fromHeader) + "\r\n")
                .append(SipTokens.toHeader).append(" " + to + (to.contains("tag=") ? "" : ";" + SipTokens.tagParam + fromTag) + "\r\n")
                .append(SipTokens.callIdHeader).append(" " + header(message, SipTokens.callIdHeader) + "\r\n")
                .append(SipTokens.cseqHeader).append(" " + header(message, SipTokens.cseqHeader) + "\r\n")
                .append((sdp == null ? "" : "Content-Type: application/sdp\r\n") + "Content-Length: " + body.length + "\r\n\r\n")
                .append(body, 0, body.length));
    }

    /** The user of a From or To header's address: "<sip:bob@host>;tag=1" gives "bob". */
    private static String userOf(String address) {
        // Takes the text between "sip:" and the first '@'; an address without either throws.
        return address.substring(address.indexOf("sip:") + 4, address.indexOf('@'));
    }

    /** The tag of a From or To header, or "" where it has none. */
    private static String tagOf(String address) {
        // "<sip:bob@host>;tag=ab;x=1" gives "ab", dropping any parameters after it.
        return address.contains("tag=") ? address.substring(address.indexOf("tag=") + 4).split(";")[0] : "";
    }

    /** The address that an SDP body gives for its media line of that kind ("audio", "message"), or null. */
    private static InetSocketAddress sdpAddress(String sdp, String media) {
        Matcher address = Pattern.compile("c=IN IP4 (\\S+)[\\s\\S]*m=" + media + " (\\d+)").matcher(sdp);
        return address.find() ? new InetSocketAddress(address.group(1), Integer.parseInt(address.group(2))) : null;
    }

    /** The value of the message's first header of that name, or null. */
    private static String header(ByteArray message, ByteArray name) {
        ByteArray value = new ByteArray();
        // The value is trimmed, so "Call-ID: abc " gives "abc".
        return message.getStrValueUptoSlashR(name, value, 1024) ? value.toString().trim() : null;
    }

    private static String header(ByteArray message, String name) {
        return header(message, new ByteArray(name));
    }

    /** Answers a digest challenge by sending the REGISTER or the PUBLISH again with the user's credentials. */
    private void authorize(ByteArray challenge, String method) {
        ByteArray header = new ByteArray();
        // Only the first WWW-Authenticate header is read, up to 1024 bytes.
        challenge.getStrValueUptoSlashR("WWW-Authenticate:", header, 1024);
        Matcher matcher = DIGEST_PARAM.matcher(header.toString());
        String realm = "", nonce = "", opaque = null, qop = null;
        while (matcher.find()) {
            // A quoted value is taken without its quotes, a bare one up to a comma or space.
            String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            switch (matcher.group(1)) {
                case "realm": realm = value; break;
                case "nonce": nonce = value; break;
                case "opaque": opaque = value; break;
                case "qop": qop = value; break;
                default: break;
            }
        }
        String user = username();
        boolean register = method.equals("REGISTER");
        String uri = register ? "sip:" + stunInfo.switchHost : "sip:" + user + "@" + stunInfo.switchHost;
        // HA1 is the MD5 of user, realm and saved password joined by colons; a missing password
        // hashes as empty.
        String ha1 = md5Hex(user + ":" + realm + ":" + preferences.getString("password", ""));
        // HA2 uses the same URI as the retried request, so the switch computes the same hash.
        String ha2 = md5Hex(method + ":" + uri);
        StringBuilder authorization = new StringBuilder("Authorization: Digest username=\"" + user + "\", realm=\"" + realm
                + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", algorithm=MD5");
        String response;
        if (qop != null && qop.contains("auth")) {
            // The count goes out as eight hex digits: the first qop answer sends nc=00000001.
            String nc = String.format("%08x", ++nonceCount);
            String cnonce = Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE));
            // With qop=auth the response covers nonce, count, client nonce and "auth"; without it,
            // only the nonce and HA2.
            response = md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
            authorization.append(", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\"");
        } else {
            response = md5Hex(ha1 + ":" + nonce + ":" + ha2);
        }
        authorization.append(", response=\"" + response + "\"");
        if (opaque != null) {
            authorization.append(", opaque=\"" + opaque + "\"");
        }
        ByteArray request;
        // The request is built and its CSeq recorded under one lock, so the recorded number is the
        // one the retry carries.
        synchronized (this) {
            request = register ? request("REGISTER", uri, SipRegistrationThread.registrationExpiry, authorization + "\r\n", null)
                    : publishRequest(authorization + "\r\n");
            authorizedRequests.add(cseq);
        }
        send(request);
    }

    private void onRegistered(ByteArray answer) {
        ByteArray value = new ByteArray();
        answer.getStrValueUptoSlashR("Expires:", value, 16);
        // An Expires of 0 means the switch dropped the registration; a missing header counts as
        // holding.
        boolean holds = !value.toString().trim().equals("0");
        value.reset();
        if (answer.getStrValueUptoSlashR("Balance:", value, 32)) {
            currentBalance = value.toString().trim();
        }
        value.reset();
        if (answer.getStrValueUptoSlashR("Currency=", value, 16)) {
            // Only the text before the first ';' is kept, trimmed.
            currency = value.toString().split(";")[0].trim();
        }
        String media = header(answer, "X-Media-Config:");
        if (media != null) {
            stunInfo.setMediaOptions(media);
        }
        boolean wasRegistered = registered;
        setRegistered(holds);
        // Subscribing runs only on the change from unregistered to registered, not on each
        // refresh.
        if (holds && !wasRegistered) {
            subscribePresence();
        }
    }

    private void setRegistered(boolean state) {
        registered = state;
        if (!state) {
            // Losing the registration also ends the presence, so the IM flag cannot outlive it.
            imRegistered = false;
        }
        // The service is told on every call, even when the state is unchanged.
        dialerService.onRegistrationChanged();
    }

    static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, 32 characters in all.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
