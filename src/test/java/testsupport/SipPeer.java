/*
 * Speaks SIP over a UDP socket connected to the switch. Every outgoing request is built by request
 * under a Call-ID that also fills its Via branch and keys its answer. A daemon thread in receive
 * files each response under its Call-ID and answers every request with 200 OK. REGISTER and
 * PUBLISH go through withCredentials, which sends twice and computes the digest from the first
 * answer's nonce. The constructor registers before returning, so the peer can call at once, and
 * close ends the receive thread.
 */
package testsupport;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A second user for the tests, on its own UDP socket: it registers with the switch stand-in,
 * publishes its presence, sends MESSAGE requests and places calls, and answers and keeps the
 * requests it gets.
 */
public final class SipPeer implements Closeable {
    private final DatagramSocket socket;
    private final String user;
    private final String password;
    /** The MESSAGE requests received, whole. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The latest answer to each request, by Call-ID. */
    public final Map<String, String> answers = new ConcurrentHashMap<>();

    public SipPeer(int switchPort, String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        socket = new DatagramSocket();
        // Connecting fixes the destination, so send builds packets without an address and only the
        // switch's datagrams are received.
        socket.connect(new InetSocketAddress("127.0.0.1", switchPort));
        Thread thread = new Thread(this::receive, "SipPeer " + user);
        // The receive thread starts before register, which waits on answers that only this thread
        // records; as a daemon it won't keep the JVM up.
        thread.setDaemon(true);
        thread.start();
        register(300);
    }

    /** Registers for that many seconds; 0 ends the registration. */
    public void register(int expires) throws Exception {
        // The Contact header carries this socket's local port, where the switch reaches the peer.
        withCredentials("REGISTER", "sip:127.0.0.1", "Expires: " + expires + "\r\nContact: <sip:" + user + "@127.0.0.1:"
                + socket.getLocalPort() + ">\r\n", "");
    }

    /** Publishes the user's presence as open, with that note. */
    public void publish(String note) throws Exception {
        // The note goes into the PIDF body as given, without escaping.
        withCredentials("PUBLISH", "sip:" + user + "@127.0.0.1", "Event: presence\r\nContent-Type: application/pidf+xml\r\n",
                "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:" + user + "@127.0.0.1\"><tuple id=\"t\"><status>"
                        + "<basic>open</basic></status><note>" + note + "</note></tuple></presence>");
    }

    /** Sends the request, then again with the password's digest for the switch's challenge. */
    private void withCredentials(String method, String uri, String headers, String body) throws Exception {
        // The first request is sent without credentials; its answer, awaited through answer,
        // supplies the nonce.
        Matcher nonce = Pattern.compile("nonce=\"([^\"]*)\"").matcher(answer(request(method, user, headers, body)));
        nonce.find();
        // Digest with qop=auth: the md5 of user:switch:password, then md5 of
        // that:nonce:00000001:c:auth:md5(method:uri). realm, nc and cnonce are fixed, and uri must
        // match the one sent in the header below.
        String response = md5(md5(user + ":switch:" + password) + ":" + nonce.group(1) + ":00000001:c:auth:" + md5(method + ":" + uri));
        // The retry gets a new Call-ID of its own, as every request through the four-argument
        // request does.
        answer(request(method, user, headers + "Authorization: Digest username=\"" + user + "\", realm=\"switch\", nonce=\""
                + nonce.group(1) + "\", uri=\"" + uri + "\", qop=auth, nc=00000001, cnonce=\"c\", response=\"" + response + "\"\r\n", body));
    }

    /** Sends a MESSAGE to a user, with any extra headers; returns its Call-ID. */
    public String sendMessage(String to, String headers, String text) throws IOException {
        return request("MESSAGE", to, headers, text);
    }

    /** Calls a user, offering G.729 audio on that local port; returns the call's Call-ID. */
    public String call(String to, int mediaPort) throws IOException {
        // The Call-ID made here is returned so the test can later send ACK, CANCEL or BYE in this
        // call and read its answers.
        return request("INVITE", to, UUID.randomUUID().toString(), "Content-Type: application/sdp\r\n", "v=0\r\no=" + user
                + " 1 1 IN IP4 127.0.0.1\r\ns=call\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + mediaPort + " RTP/AVP 18\r\n");
    }

    /** Sends ACK, CANCEL or BYE in the call under callId. */
    public void inCall(String method, String to, String callId) throws IOException {
        // Reuses callId, so the Via branch matches the INVITE's, which a CANCEL needs to reach the
        // INVITE it ends.
        request(method, to, callId, "", "");
    }

    /** The status line of the answer to the request under callId, waiting for it a few seconds. */
    public String answer(String callId) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, about ten seconds, then returns the whole latest
        // message, or null if none came.
        for (int i = 0; i < 1000 && !answers.containsKey(callId); i++) {
            Thread.sleep(10);
        }
        return answers.get(callId);
    }

    private String request(String method, String to, String headers, String body) throws IOException {
        return request(method, to, UUID.randomUUID().toString(), headers, body);
    }

    private String request(String method, String to, String callId, String headers, String body) throws IOException {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        // The Call-ID also fills the branch after the z9hG4bK prefix, and the From tag is the user
        // name; Content-Length counts UTF-8 bytes, not characters.
        send(method + " sip:" + to + "@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort()
                + ";branch=z9hG4bK" + callId + "\r\nFrom: <sip:" + user + "@127.0.0.1>;tag=" + user + "\r\nTo: <sip:" + to
                + "@127.0.0.1>\r\nCall-ID: " + callId + "\r\nCSeq: 1 " + method + "\r\n" + headers + "Content-Length: "
                + content.length + "\r\n\r\n" + body);
        return callId;
    }

    private void send(String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length));
    }

    private void receive() {
        // One buffer serves every datagram; each is turned into a String before the next receive
        // overwrites it.
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                // close() makes this throw, which ends the loop through the catch.
                socket.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String callId = header(message, "Call-ID");
                // Responses start with the version and replace any earlier answer under their
                // Call-ID; requests are kept and acknowledged.
                if (message.startsWith("SIP/2.0")) {
                    answers.put(callId, message);
                } else {
                    received.add(message);
                    // The 200 OK copies Via, From, Call-ID and CSeq and adds the user as the To
                    // tag, so the sender can match it to its request.
                    send("SIP/2.0 200 OK\r\nVia: " + header(message, "Via") + "\r\nFrom: " + header(message, "From") + "\r\nTo: "
                            + header(message, "To") + ";tag=" + user + "\r\nCall-ID: " + callId + "\r\nCSeq: "
                            + header(message, "CSeq") + "\r\nContent-Length: 0\r\n\r\n");
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The value of the message's header of that name, or null. */
    public static String header(String message, String name) {
        // MULTILINE lets ^ match at each line start; the first header of that name wins, and the
        // name goes into the pattern unquoted.
        Matcher matcher = Pattern.compile("^" + name + ":\\s*([^\\r\\n]*)", Pattern.MULTILINE).matcher(message);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String md5(String text) {
        try {
            // Signum 1 reads the digest as positive, and %032x keeps leading zeros, so every hash
            // is 32 hex digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
