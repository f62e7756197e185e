/*
 * Runs as one daemon thread that reads each UDP datagram as a whole SIP message, with no
 * transaction layer, so nothing is retransmitted and requests are routed by Call-ID before method.
 * Calls it answers itself get their own media socket and threads.
 */
package sipswitch;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the operator's SIP switch, on UDP at 127.0.0.1. It keeps accounts (user, password,
 * balance, currency) and registrations. A REGISTER without valid credentials gets a digest
 * challenge (RFC 2617, qop=auth); with them, 200 OK with the expiry, the balance and the
 * currency; with a wrong password, 403. PUBLISH is checked the same way, and the switch keeps each
 * account's last presence. A SUBSCRIBE (Event: presence) to an account gets 200 and a NOTIFY of
 * its presence (closed while it is not registered), and each later PUBLISH, registration and
 * unregistration sends its watchers a NOTIFY; one to a number that is no account gets 404.
 * OPTIONS gets 200.
 *
 * <p>A MESSAGE goes on to the registered user it is for, whose answer goes back to the sender; for
 * a user not registered the sender gets 404. With X-Group it goes to the group's other members.
 * With X-Group-Action it is a group request (create, add, remove, rename, leave; only the creator
 * removes); the switch keeps the groups and tells every member concerned the group's new state in
 * a MESSAGE with X-Group-Action: info. A MESSAGE with X-Rate-Prefix asks the rate of calls to
 * that dialling code: the answer's X-Rate-Duration holds the rate and the minutes the caller's
 * balance buys, or "undefined".
 *
 * <p>An INVITE to a registered account goes on to that account's client, and the answers, ACK,
 * CANCEL and BYE of the call pass between the two ends. An INVITE to an account that is not
 * registered is answered by the switch itself as the far end: 180 Ringing, then
 * 200 OK with its own media port; after the ACK it sends RTP of 20-ms packets of two 10-byte
 * G.729-sized frames to the offer's address, in the format of the media options it gives with the
 * registration (plain RTP, or byte saver with the sequence number last, XOR-scrambled or not). An
 * INVITE to an unknown number gets 404. A file INVITE goes on to the registered user it offers
 * the file to, whose answer goes back (480 when that user is not registered). An offer with video also gets H.263 frames (RFC 2190
 * packets of one frame each: 00 00 80 and the frame's number) every 100 ms. It answers BYE, and
 * sends one when a test hangs up.
 */
public class SipSwitch implements Closeable {
    private static final String REALM = "switch";
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))");

    private final DatagramSocket socket;
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    /** The time each registered user's registration ends. */
    private final Map<String, Long> registrations = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    /** Where each registered user's client is. */
    private final Map<String, SocketAddress> addresses = new ConcurrentHashMap<>();
    /** The sender of each MESSAGE passed on and not yet answered, by Call-ID. */
    private final Map<String, SocketAddress> relayed = new ConcurrentHashMap<>();
    /** Each call passed on to a registered account, by Call-ID: the caller's address and the callee's. */
    private final Map<String, SocketAddress[]> dialogs = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final AtomicInteger groupCount = new AtomicInteger();
    /** The calls the switch answered, by Call-ID, and the media options it gives out. */
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private volatile String mediaConfig;
    private final Map<String, String> mediaOptions = new ConcurrentHashMap<>();

    private static final class Call {
        final DatagramSocket media;
        final SocketAddress caller;
        final String invite;
        final String tag = Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE));
        SocketAddress callerMedia;
        SocketAddress callerVideo;
        volatile boolean ended;

        Call(DatagramSocket media, SocketAddress caller, String invite) {
            this.media = media;
            this.caller = caller;
            this.invite = invite;
        }
    }

    /** A client watching an account's presence: where it is, its subscription's Call-ID and its From. */
    private static final class Watcher {
        final SocketAddress address;
        final String callId;
        final String from;
        final AtomicInteger notifications = new AtomicInteger();

        Watcher(SocketAddress address, String callId, String from) {
            this.address = address;
            this.callId = callId;
            this.from = from;
        }
    }

    /** Each account's last published presence, and the clients watching it. */
    private final Map<String, String> presence = new ConcurrentHashMap<>();
    private final Map<String, List<Watcher>> watchers = new ConcurrentHashMap<>();

    /** The rate a minute of calls to each dialling code. */
    private final Map<String, String> rates = new ConcurrentHashMap<>();

    /** A group chat: its name, the user who made it and its members. */
    public static final class Group {
        public volatile String name;
        public final String creator;
        public final Set<String> members = ConcurrentHashMap.newKeySet();

        Group(String name, String creator) {
            this.name = name;
            this.creator = creator;
        }
    }

    public SipSwitch(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::serve, "SipSwitch");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void addAccount(String user, String password, String balance, String currency) {
        accounts.put(user, new String[] {password, balance, currency});
    }

    /** Deletes the account for good (the billing stand-in's permanent PIN delete). */
    public void removeAccount(String user) {
        accounts.remove(user);
        registrations.remove(user);
    }

    public boolean isRegistered(String user) {
        Long until = registrations.get(user);
        return until != null && until > System.currentTimeMillis();
    }

    /** The account's password, balance and currency, which the billing stand-in changes. */
    public String[] account(String user) {
        return user == null ? null : accounts.get(user);
    }

    public void addRate(String prefix, String perMinute) {
        rates.put(prefix, perMinute);
    }

    /** Media options, "name=value;...", given to each client with its registration. */
    public void setMediaConfig(String config) {
        mediaConfig = config;
        for (String option : config.split(";")) {
            String[] pair = option.split("=", 2);
            mediaOptions.put(pair[0].trim(), pair.length > 1 ? pair[1].trim() : "");
        }
    }

    /** The calls in progress. */
    public int activeCalls() {
        return calls.size();
    }

    /** The far end hangs up every call with a BYE. */
    public void hangUpAll() throws IOException {
        for (Map.Entry<String, Call> entry : calls.entrySet()) {
            Call call = calls.remove(entry.getKey());
            if (call == null) {
                continue;
            }
            end(call);
            send("BYE " + header(call.invite, "Contact").replaceAll("[<>]", "") + " SIP/2.0\r\nVia: SIP/2.0/UDP switch;branch=z9hG4bK"
                    + UUID.randomUUID() + "\r\nFrom: " + header(call.invite, "To") + ";tag=" + call.tag + "\r\nTo: "
                    + header(call.invite, "From") + "\r\nCall-ID: " + entry.getKey() + "\r\nCSeq: 1 BYE\r\nContent-Length: 0\r\n\r\n",
                    call.caller);
        }
    }

    public Group group(String id) {
        return groups.get(id);
    }

    /** Drops the user's registration, as when it runs out. */
    public void forget(String user) {
        registrations.remove(user);
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String reply = handle(request, packet.getSocketAddress());
                if (reply != null) {
                    send(reply, packet.getSocketAddress());
                }
            } catch (IOException | RuntimeException e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    private void send(String message, SocketAddress to) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, to));
    }

    private String handle(String request, SocketAddress source) throws IOException {
        String callId = header(request, "Call-ID");
        SocketAddress[] ends = dialogs.get(callId);
        if (ends != null && !request.startsWith("INVITE ")) {
            // A relayed call: each message goes to the other end. A refusal or the answer to BYE ends it.
            send(request, source.equals(ends[0]) ? ends[1] : ends[0]);
            String cseq = header(request, "CSeq");
            if (request.startsWith("SIP/2.0") && (cseq.endsWith("BYE") || cseq.endsWith("INVITE") && request.charAt(8) >= '3')) {
                dialogs.remove(callId);
            }
            return null;
        }
        if (request.startsWith("SIP/2.0")) {
            SocketAddress sender = Integer.parseInt(request.substring(8, 11)) >= 200 ? relayed.remove(callId) : null;
            if (sender != null) {
                send(request, sender);
            }
            return null;
        }
        String method = request.substring(0, request.indexOf(' '));
        switch (method) {
            case "REGISTER":
                return register(request, source);
            case "MESSAGE":
                return message(request, source);
            case "INVITE":
                return invite(request, source);
            case "ACK":
                Call answered = calls.get(header(request, "Call-ID"));
                if (answered != null && answered.callerMedia != null) {
                    Thread media = new Thread(() -> sendMedia(answered), "SwitchMedia");
                    media.setDaemon(true);
                    media.start();
                }
                return null;
            case "BYE":
                Call ended = calls.remove(header(request, "Call-ID"));
                if (ended != null) {
                    end(ended);
                }
                // Answers 200 even when no call has that Call-ID; RFC 3261 has a server answer a
                // BYE outside any dialog with 481.
                return reply(request, "200 OK", "");
            case "PUBLISH":
                return publish(request);
            case "SUBSCRIBE":
                return subscribe(request, source);
            case "OPTIONS":
                return reply(request, "200 OK", "");
            default:
                // A CANCEL of a call the switch answers itself lands here and gets 501; RFC 3261
                // has the callee answer it with 200 and end the INVITE with 487.
                return reply(request, "501 Not Implemented", "");
        }
    }

    private String invite(String request, SocketAddress source) throws IOException {
        if (!isRegistered(uriUser(header(request, "From")))) {
            return reply(request, "403 Forbidden", "");
        }
        if (!accounts.containsKey(uriUser(header(request, "To")))) {
            return reply(request, "404 Not Found", "");
        }
        if (request.contains("a=file-selector:")) {
            // A file goes to the user's own client, which answers it.
            return relay(request, source, "480 Temporarily Unavailable");
        }
        SocketAddress callee = addressOf(uriUser(header(request, "To")));
        if (callee != null) {
            // A registered account's own client answers the call.
            dialogs.put(header(request, "Call-ID"), new SocketAddress[] {source, callee});
            send(request, callee);
            return null;
        }
        Call call = new Call(new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)), source, request);
        Matcher offer = Pattern.compile("c=IN IP4 (\\S+)[\\s\\S]*m=audio (\\d+)").matcher(request);
        if (offer.find()) {
            call.callerMedia = new InetSocketAddress(offer.group(1), Integer.parseInt(offer.group(2)));
            Matcher video = Pattern.compile("m=video (\\d+)").matcher(request);
            if (video.find()) {
                call.callerVideo = new InetSocketAddress(offer.group(1), Integer.parseInt(video.group(1)));
            }
        }
        calls.put(header(request, "Call-ID"), call);
        String tagged = request.replaceFirst("(?m)^To: (.*)$", "To: $1;tag=" + call.tag);
        send(reply(tagged, "180 Ringing", ""), source);
        Thread answer = new Thread(() -> {
            try {
                Thread.sleep(200);
                String sdp = "v=0\r\no=switch 1 1 IN IP4 127.0.0.1\r\ns=call\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
                        + call.media.getLocalPort() + " RTP/AVP 18\r\na=rtpmap:18 G729/8000\r\n";
                if (!call.ended) {
                    // The 200 OK goes out once and is not retransmitted until the ACK, as RFC 3261
                    // requires of a callee over UDP.
                    send(reply(tagged, "200 OK", "Content-Type: application/sdp\r\n").replace("Content-Length: 0\r\n\r\n",
                            "Content-Length: " + sdp.length() + "\r\n\r\n" + sdp), source);
                }
            } catch (IOException | InterruptedException e) {
                call.ended = true;
            }
        }, "SwitchAnswer");
        answer.setDaemon(true);
        answer.start();
        return null;
    }

    /** Sends the call's audio, a packet every 20 ms, until the call ends. */
    private void sendMedia(Call call) {
        boolean byteSaver = !"0".equals(mediaOptions.getOrDefault("byteSaver", "0"));
        boolean xor = !"0".equals(mediaOptions.getOrDefault("useXorRTP", "0"));
        for (int seq = 0; !call.ended; seq++) {
            byte[] frames = new byte[20];
            java.util.Arrays.fill(frames, (byte) (seq % 100 + 1));
            byte[] packet;
            if (byteSaver) {
                packet = java.util.Arrays.copyOf(frames, 22);
                packet[20] = (byte) seq;
                packet[21] = (byte) (seq >> 8);
                if (xor) {
                    for (int i = 1; i < packet.length; i++) {
                        packet[i] ^= packet[0];
                    }
                }
            } else {
                // The RTP timestamp and SSRC stay zero in every packet; RFC 3550 has the timestamp
                // advance with the sampling clock, 160 for each 20-ms packet at 8 kHz.
                packet = new byte[32];
                packet[0] = (byte) 0x80;
                packet[1] = 18;
                packet[2] = (byte) (seq >> 8);
                packet[3] = (byte) seq;
                System.arraycopy(frames, 0, packet, 12, 20);
            }
            try {
                call.media.send(new DatagramPacket(packet, packet.length, call.callerMedia));
                if (call.callerVideo != null && seq % 5 == 0) {
                    byte[] frame = {(byte) 0x80, (byte) (0x80 | 34), (byte) (seq >> 8), (byte) seq, 0, 0, 0, 0, 0, 0, 0, 1,
                            0, 0, 0, 0, 0, 0, (byte) 0x80, (byte) (seq / 5)};
                    call.media.send(new DatagramPacket(frame, frame.length, call.callerVideo));
                }
                Thread.sleep(20);
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    private static void end(Call call) {
        call.ended = true;
        call.media.close();
    }

    private SocketAddress addressOf(String user) {
        return isRegistered(user) ? addresses.get(user) : null;
    }

    private String message(String request, SocketAddress source) throws IOException {
        String sender = uriUser(header(request, "From"));
        if (!isRegistered(sender)) {
            return reply(request, "403 Forbidden", "");
        }
        String prefix = header(request, "X-Rate-Prefix");
        if (prefix != null) {
            String rate = rates.get(prefix);
            String[] account = accounts.get(sender);
            return reply(request, "200 OK", "X-Rate-Duration: " + (rate == null ? "undefined" : rate + " " + account[2] + "/min, "
                    + new BigDecimal(account[1]).divide(new BigDecimal(rate), 0, RoundingMode.DOWN) + " min") + "\r\n");
        }
        String action = header(request, "X-Group-Action");
        if (action != null) {
            return groupRequest(request, sender, action);
        }
        String groupId = header(request, "X-Group");
        if (groupId != null) {
            Group group = groups.get(groupId);
            if (group == null || !group.members.contains(sender)) {
                return reply(request, "404 Not Found", "");
            }
            for (String member : group.members) {
                SocketAddress address = addressOf(member);
                if (!member.equals(sender) && address != null) {
                    send(request, address);
                }
            }
            return reply(request, "200 OK", "");
        }
        return relay(request, source, "404 Not Found");
    }

    /** Sends a request on to its registered recipient, whose answer goes back to the source. */
    private String relay(String request, SocketAddress source, String unreachable) throws IOException {
        SocketAddress address = addressOf(uriUser(header(request, "To")));
        if (address == null) {
            return reply(request, unreachable, "");
        }
        relayed.put(header(request, "Call-ID"), source);
        send(request, address);
        return null;
    }

    private String groupRequest(String request, String sender, String action) throws IOException {
        String groupId = header(request, "X-Group");
        String members = header(request, "X-Group-Members");
        Group group;
        if (action.equals("create")) {
            groupId = "group" + groupCount.incrementAndGet();
            group = new Group(header(request, "X-Group-Name"), sender);
            group.members.add(sender);
            group.members.addAll(Arrays.asList(members.split(";")));
            groups.put(groupId, group);
        } else {
            group = groupId == null ? null : groups.get(groupId);
            if (group == null || !group.members.contains(sender)) {
                return reply(request, "404 Not Found", "");
            }
        }
        Set<String> concerned = new LinkedHashSet<>(group.members);
        switch (action) {
            case "add":
                group.members.addAll(Arrays.asList(members.split(";")));
                concerned.addAll(group.members);
                break;
            case "remove":
                if (!sender.equals(group.creator)) {
                    return reply(request, "403 Forbidden", "");
                }
                group.members.removeAll(Arrays.asList(members.split(";")));
                break;
            case "rename":
                group.name = header(request, "X-Group-Name");
                break;
            case "leave":
                group.members.remove(sender);
                break;
            default:
                break;
        }
        String info = "X-Group-Action: info\r\nX-Group: " + groupId + "\r\nX-Group-Name: " + group.name
                + "\r\nX-Group-Creator: " + group.creator + "\r\nX-Group-Members: " + String.join(";", group.members) + "\r\n";
        for (String member : concerned) {
            SocketAddress address = addressOf(member);
            if (address != null) {
                send("MESSAGE sip:" + member + "@switch SIP/2.0\r\nVia: SIP/2.0/UDP switch;branch=z9hG4bK" + UUID.randomUUID()
                        + "\r\nFrom: <sip:groups@switch>;tag=switch\r\nTo: <sip:" + member + "@switch>\r\nCall-ID: "
                        + UUID.randomUUID() + "\r\nCSeq: 1 MESSAGE\r\n" + info + "Content-Length: 0\r\n\r\n", address);
            }
        }
        return reply(request, "200 OK", "X-Group: " + groupId + "\r\n");
    }

    /**
     * Null when the request carries the digest of its sender's password for a nonce handed out;
     * otherwise the answer: a challenge (401), or 403 for a wrong password.
     */
    private String authenticate(String request, String method) {
        String authorization = header(request, "Authorization");
        if (authorization == null) {
            return challenge(request);
        }
        Map<String, String> params = new HashMap<>();
        Matcher matcher = PARAM.matcher(authorization);
        while (matcher.find()) {
            params.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        String nonce = params.getOrDefault("nonce", "");
        // A nonce that is unknown or used gets a fresh challenge without stale=true, which RFC
        // 2617 sets when only the nonce was out of date.
        if (!nonces.remove(nonce)) {
            return challenge(request);
        }
        String user = uriUser(header(request, "From"));
        String[] account = accounts.get(user);
        // The realm, uri and opaque that the client sends are used as given and not compared with
        // the request, and nc is not tracked, all checks that RFC 2617 has a server make.
        if (account == null || !expectedResponse(user, account[0], method, params).equals(params.get("response"))) {
            return reply(request, "403 Forbidden", "");
        }
        return null;
    }

    private String register(String request, SocketAddress source) throws IOException {
        String user = uriUser(header(request, "From"));
        String refused = authenticate(request, "REGISTER");
        if (refused != null) {
            return refused;
        }
        String[] account = accounts.get(user);
        // Only the Expires header is read; RFC 3261 also lets a REGISTER give its expiry as a
        // Contact parameter. Without the header, parsing throws here and the request gets no
        // reply.
        int expiry = Integer.parseInt(header(request, "Expires").trim());
        if (expiry == 0) {
            registrations.remove(user);
        } else {
            registrations.put(user, System.currentTimeMillis() + expiry * 1000L);
            // The binding is the packet's source address, not the Contact URI that an RFC 3261
            // registrar stores.
            addresses.put(user, source);
        }
        notifyWatchers(user);
        return reply(request, "200 OK", "Contact: " + header(request, "Contact").replaceAll(";expires=\\d+", "")
                + ";expires=" + expiry + "\r\nExpires: " + expiry + "\r\nBalance: " + account[1]
                + "\r\nX-iTelSwitchPlus: Currency=" + account[2] + "\r\n" + (mediaConfig == null ? "" : "X-Media-Config: " + mediaConfig + "\r\n"));
    }

    /** Keeps the sender's presence (its PIDF body) and tells its watchers. */
    private String publish(String request) throws IOException {
        String refused = authenticate(request, "PUBLISH");
        if (refused != null) {
            return refused;
        }
        String user = uriUser(header(request, "From"));
        presence.put(user, request.substring(request.indexOf("\r\n\r\n") + 4));
        notifyWatchers(user);
        return reply(request, "200 OK", "SIP-ETag: " + UUID.randomUUID() + "\r\n");
    }

    /** A watch on an account's presence: 200, then a NOTIFY of its presence now; 404 for a number that is no account. */
    private String subscribe(String request, SocketAddress source) throws IOException {
        String user = uriUser(header(request, "To"));
        if (!accounts.containsKey(user)) {
            return reply(request, "404 Not Found", "");
        }
        Watcher watcher = new Watcher(source, header(request, "Call-ID"), header(request, "From"));
        watchers.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>()).add(watcher);
        // The subscription gets a fixed 3600 s but never expires here, and every NOTIFY says
        // active; under RFC 6665 a subscription ends at its expiry unless it is refreshed.
        send(reply(request, "200 OK", "Expires: 3600\r\n"), source);
        notify(user, watcher);
        return null;
    }

    private void notifyWatchers(String user) throws IOException {
        for (Watcher watcher : watchers.getOrDefault(user, List.of())) {
            notify(user, watcher);
        }
    }

    /** Sends the watcher a NOTIFY with the account's last presence, closed while it is not registered. */
    private void notify(String user, Watcher watcher) throws IOException {
        boolean registered = isRegistered(user);
        String published = presence.get(user);
        String body = registered && published != null ? published
                : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:" + user
                        + "@switch\">\r\n<tuple id=\"switch\"><status><basic>" + (registered ? "open" : "closed")
                        + "</basic></status></tuple>\r\n</presence>\r\n";
        send("NOTIFY sip:" + uriUser(watcher.from) + "@switch SIP/2.0\r\nVia: SIP/2.0/UDP switch;branch=z9hG4bK" + UUID.randomUUID()
                + "\r\nFrom: <sip:" + user + "@switch>;tag=switch\r\nTo: " + watcher.from + "\r\nCall-ID: " + watcher.callId
                + "\r\nCSeq: " + watcher.notifications.incrementAndGet() + " NOTIFY\r\nEvent: presence\r\nSubscription-State: active\r\n"
                + "Content-Type: application/pidf+xml\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body,
                watcher.address);
    }

    private String challenge(String request) {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        nonces.add(nonce);
        return reply(request, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\""
                + nonce + "\", opaque=\"" + Integer.toHexString(REALM.hashCode()) + "\", qop=\"auth\", algorithm=MD5\r\n");
    }

    private static String expectedResponse(String user, String password, String method, Map<String, String> params) {
        String ha1 = md5Hex(user + ":" + REALM + ":" + password);
        String ha2 = md5Hex(method + ":" + params.get("uri"));
        if (params.containsKey("qop")) {
            return md5Hex(ha1 + ":" + params.get("nonce") + ":" + params.get("nc") + ":" + params.get("cnonce") + ":"
                    + params.get("qop") + ":" + ha2);
        }
        return md5Hex(ha1 + ":" + params.get("nonce") + ":" + ha2);
    }

    /**
     * Copies only the first Via header and always sets Content-Length 0; RFC 3261 has a response
     * carry every Via of the request.
     */
    private static String reply(String request, String status, String headers) {
        String to = header(request, "To");
        if (!to.contains("tag=")) {
            to += ";tag=" + Integer.toHexString(to.hashCode());
        }
        return "SIP/2.0 " + status + "\r\nVia: " + header(request, "Via") + "\r\nFrom: " + header(request, "From")
                + "\r\nTo: " + to + "\r\nCall-ID: " + header(request, "Call-ID") + "\r\nCSeq: " + header(request, "CSeq")
                + "\r\n" + headers + "Content-Length: 0\r\n\r\n";
    }

    /** The value of the first header of that name, or null. */
    private static String header(String message, String name) {
        // Compact header names that RFC 3261 allows, such as i for Call-ID or f for From, are not
        // recognised, and folded lines are not joined.
        for (String line : message.split("\r\n")) {
            if (line.isEmpty()) {
                break;
            }
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    private static String uriUser(String address) {
        int start = address.indexOf("sip:") + 4;
        return address.substring(start, address.indexOf('@', start));
    }

    /** The lower-case hex MD5 of the text's UTF-8 bytes. */
    public static String md5Hex(String text) {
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
