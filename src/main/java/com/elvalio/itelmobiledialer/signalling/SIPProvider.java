package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.ivitta_apps_limited.hya.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.sip.SipRegistrationThread;
import callbacks.ServerUrls;
import app.sip.SipTokens;

/**
 * The SIP side of the dialer: it holds the operator's settings, registers the user saved in the
 * "MobileDialer" preferences with the operator's SIP switch over UDP, answering the switch's
 * digest challenge (RFC 2617), and publishes the user's presence. Chat messages and the group
 * requests go to the switch as SIP MESSAGE requests; the X-Group headers name a group, the group
 * operation and its name and members, and X-File a chat file that the file server holds.
 * DialerService owns one and stores what the switch answers.
 */
public class SIPProvider {
    private static final String TAG = "SIPProvider";
    private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))");
    private static StunInfo stunInfo;

    /** Whether the switch holds the user's registration. */
    public static volatile boolean registered;
    /** Whether the switch took the user's presence, which the IM needs. */
    public static volatile boolean imRegistered;
    /** The balance and its currency, as the switch last gave them. */
    public static volatile String currentBalance = "";
    public static volatile String currency = "";

    /** Whether calls between subscribers are free, as the operator's settings say. */
    public static boolean freeCallEnabled;

    /** REGISTER requests sent since the switch last answered one. */
    public int registrationUnrepliedCount;

    private final DialerService dialerService;
    private final SharedPreferences preferences;
    private final String callId = UUID.randomUUID().toString();
    private final String fromTag = Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE));
    /** CSeq numbers of the REGISTER requests that carried credentials. */
    private final Set<Integer> authorizedRequests = new HashSet<>();
    private DatagramSocket socket;
    private int cseq;
    private int nonceCount;

    public SIPProvider(DialerService dialerService) {
        this.dialerService = dialerService;
        preferences = dialerService.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    public static StunInfo getStunInfo() {
        return stunInfo;
    }

    public static synchronized StunInfo loadSettings(Context context) {
        if (stunInfo == null) {
            stunInfo = new StunInfo(context.getApplicationContext());
            ServerUrls.url = stunInfo.billingUrl + "api/packageAPI.jsp";
            freeCallEnabled = context.getResources().getBoolean(R.bool.free_call_enabled);
        }
        return stunInfo;
    }

    public Context getAppContext() {
        return dialerService.getApplicationContext();
    }

    /** Opens the socket towards the switch and starts reading its answers. */
    public synchronized void start() throws IOException {
        socket = new DatagramSocket();
        socket.connect(new InetSocketAddress(stunInfo.switchHost, stunInfo.switchPort));
        DatagramSocket receiving = socket;
        new Thread(() -> receive(receiving), "SIPReceiver").start();
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        setRegistered(false);
    }

    public void sendRegistration(int expiry) {
        registrationUnrepliedCount++;
        send(request("REGISTER", "sip:" + stunInfo.switchHost, expiry, null, null));
    }

    /**
     * Sends a chat message under callId: to a user, or to a group's members where groupId is set.
     * fileName names a chat file on the file server that the message carries.
     */
    public void sendInstantMessage(String to, String groupId, String text, String callId, String fileName) {
        String target = groupId != null ? groupId : to;
        String headers = "Content-Type: text/plain;charset=UTF-8\r\n" + (groupId != null ? "X-Group: " + groupId + "\r\n" : "")
                + (fileName != null ? "X-File: " + fileName + "\r\n" : "");
        send(request("MESSAGE", "sip:" + target + "@" + stunInfo.switchHost, target, callId, -1, headers, text));
    }

    /** Asks the switch, under callId, the rate of calls to a dialling code. */
    public void requestRateDuration(String countryCode, String callId) {
        send(request("MESSAGE", "sip:rate@" + stunInfo.switchHost, "rate", callId, -1, "X-Rate-Prefix: " + countryCode + "\r\n", null));
    }

    /**
     * Asks the switch to create (members and name), add or remove members of, rename or leave a
     * group, under callId.
     */
    public void sendGroupRequest(String action, String groupId, String name, String members, String callId) {
        String headers = "X-Group-Action: " + action + "\r\n" + (groupId != null ? "X-Group: " + groupId + "\r\n" : "")
                + (name != null ? "X-Group-Name: " + name + "\r\n" : "") + (members != null ? "X-Group-Members: " + members + "\r\n" : "");
        send(request("MESSAGE", "sip:groups@" + stunInfo.switchHost, "groups", callId, -1, headers, null));
    }

    /** Publishes the user's presence: the IM status and the note the user set. */
    public void publishPresence(String status, String note) {
        String entity = "sip:" + username() + "@" + stunInfo.switchHost;
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:im=\"urn:ietf:params:xml:ns:pidf:im\" entity=\"" + entity + "\">\r\n"
                + "<tuple id=\"" + fromTag + "\"><status><basic>open</basic><im:im>" + status + "</im:im></status>"
                + "<contact priority=\"1\">" + entity + "</contact><note>" + note + "</note></tuple>\r\n</presence>\r\n";
        send(request("PUBLISH", entity, SipRegistrationThread.registrationExpiry, "Event: presence\r\nContent-Type: application/pidf+xml\r\n", body));
    }

    /** Keeps the path to the switch open with an OPTIONS request. */
    public void refreshSocialBypass() {
        send(request("OPTIONS", "sip:" + stunInfo.switchHost, -1, null, null));
    }

    private String username() {
        return preferences.getString("username", "");
    }

    private ByteArray request(String method, String uri, int expiry, String headers, String body) {
        return request(method, uri, username(), method.equals("REGISTER") ? callId : UUID.randomUUID().toString(), expiry, headers, body);
    }

    private synchronized ByteArray request(String method, String uri, String to, String callId, int expiry, String headers, String body) {
        cseq++;
        String user = username();
        String local = socket == null ? "0.0.0.0:0" : socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
        ByteArray message = new ByteArray();
        message.append(method + " " + uri + " SIP/2.0\r\n")
                .append(SipTokens.viaHeader).append(" SIP/2.0/UDP " + local + ";branch=z9hG4bK" + UUID.randomUUID() + ";rport\r\n")
                .append(SipTokens.maxForwardsHeader).append(" 70\r\n")
                .append(SipTokens.fromHeader).append(" <sip:" + user + "@" + stunInfo.switchHost + ">;" + SipTokens.tagParam + fromTag + "\r\n")
                .append(SipTokens.toHeader).append(" <sip:" + to + "@" + stunInfo.switchHost + ">\r\n")
                .append(SipTokens.callIdHeader).append(" " + callId + "\r\n")
                .append(SipTokens.cseqHeader).append(" " + cseq + " " + method + "\r\n");
        if (method.equals("REGISTER")) {
            message.append("Contact: <sip:" + user + "@" + local + ">;expires=" + expiry + "\r\n");
        }
        if (expiry >= 0) {
            message.append("Expires: " + expiry + "\r\n");
        }
        if (headers != null) {
            message.append(headers);
        }
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        message.append("User-Agent: " + stunInfo.operatorName + "\r\nContent-Length: " + content.length + "\r\n\r\n");
        return message.append(content, 0, content.length);
    }

    private void send(ByteArray message) {
        DatagramSocket current;
        synchronized (this) {
            current = socket;
        }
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
        byte[] buffer = new byte[8192];
        while (!from.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                from.receive(packet);
            } catch (IOException e) {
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
        if (!text.startsWith("SIP/2.0 ")) {
            return;
        }
        int status = Integer.parseInt(text.substring(8, 11));
        ByteArray cseqValue = new ByteArray();
        message.getStrValueUptoSlashR(SipTokens.cseqHeader, cseqValue, 64);
        String[] cseqParts = cseqValue.toString().trim().split("\\s+");
        int number = Integer.parseInt(cseqParts[0]);
        String method = cseqParts[1];
        if (method.equals("MESSAGE") && status >= 200) {
            dialerService.onMessageAnswered(header(message, SipTokens.callIdHeader), status, header(message, "X-Group:"),
                    header(message, "X-Rate-Duration:"));
        } else if (method.equals("PUBLISH")) {
            imRegistered = status >= 200 && status < 300;
        } else if (method.equals("REGISTER") && status >= 200) {
            registrationUnrepliedCount = 0;
            if (status == 401 && !authorizedRequests.contains(number)) {
                authorize(message);
            } else if (status < 300) {
                onRegistered(message);
            } else {
                Log.w(TAG, "registration refused: " + status);
                setRegistered(false);
            }
        }
    }

    /** Takes a chat message or a group's new state from the switch, and says it arrived. */
    private void onInstantMessage(ByteArray message, String text) {
        String callIdValue = header(message, SipTokens.callIdHeader);
        String to = header(message, SipTokens.toHeader);
        send(new ByteArray("SIP/2.0 200 OK\r\n").append(SipTokens.viaHeader).append(" " + header(message, SipTokens.viaHeader) + "\r\n")
                .append(SipTokens.fromHeader).append(" " + header(message, SipTokens.fromHeader) + "\r\n")
                .append(SipTokens.toHeader).append(" " + to + (to.contains("tag=") ? "" : ";" + SipTokens.tagParam + fromTag) + "\r\n")
                .append(SipTokens.callIdHeader).append(" " + callIdValue + "\r\n")
                .append(SipTokens.cseqHeader).append(" " + header(message, SipTokens.cseqHeader) + "\r\nContent-Length: 0\r\n\r\n"));
        String groupId = header(message, "X-Group:");
        if ("info".equals(header(message, "X-Group-Action:"))) {
            dialerService.onGroupInfo(groupId, header(message, "X-Group-Name:"), header(message, "X-Group-Creator:"),
                    header(message, "X-Group-Members:"));
            return;
        }
        String from = header(message, SipTokens.fromHeader);
        from = from.substring(from.indexOf("sip:") + 4, from.indexOf('@'));
        dialerService.onInstantMessage(from, groupId, text.substring(text.indexOf("\r\n\r\n") + 4), callIdValue,
                header(message, "X-File:"));
    }

    /** The value of the message's first header of that name, or null. */
    private static String header(ByteArray message, ByteArray name) {
        ByteArray value = new ByteArray();
        return message.getStrValueUptoSlashR(name, value, 1024) ? value.toString().trim() : null;
    }

    private static String header(ByteArray message, String name) {
        return header(message, new ByteArray(name));
    }

    /** Answers a digest challenge by sending the REGISTER again with the user's credentials. */
    private void authorize(ByteArray challenge) {
        ByteArray header = new ByteArray();
        challenge.getStrValueUptoSlashR("WWW-Authenticate:", header, 1024);
        Matcher matcher = DIGEST_PARAM.matcher(header.toString());
        String realm = "", nonce = "", opaque = null, qop = null;
        while (matcher.find()) {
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
        String uri = "sip:" + stunInfo.switchHost;
        String ha1 = md5Hex(user + ":" + realm + ":" + preferences.getString("password", ""));
        String ha2 = md5Hex("REGISTER:" + uri);
        StringBuilder authorization = new StringBuilder("Authorization: Digest username=\"" + user + "\", realm=\"" + realm
                + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", algorithm=MD5");
        String response;
        if (qop != null && qop.contains("auth")) {
            String nc = String.format("%08x", ++nonceCount);
            String cnonce = Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE));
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
        synchronized (this) {
            request = request("REGISTER", uri, SipRegistrationThread.registrationExpiry, authorization + "\r\n", null);
            authorizedRequests.add(cseq);
        }
        send(request);
    }

    private void onRegistered(ByteArray answer) {
        ByteArray value = new ByteArray();
        answer.getStrValueUptoSlashR("Expires:", value, 16);
        boolean holds = !value.toString().trim().equals("0");
        value.reset();
        if (answer.getStrValueUptoSlashR("Balance:", value, 32)) {
            currentBalance = value.toString().trim();
        }
        value.reset();
        if (answer.getStrValueUptoSlashR("Currency=", value, 16)) {
            currency = value.toString().split(";")[0].trim();
        }
        setRegistered(holds);
    }

    private void setRegistered(boolean state) {
        registered = state;
        if (!state) {
            imRegistered = false;
        }
        dialerService.onRegistrationChanged();
    }

    static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
