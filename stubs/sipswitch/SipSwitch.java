package sipswitch;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the operator's SIP switch, on UDP at 127.0.0.1. It keeps accounts (user, password,
 * balance, currency) and registrations. A REGISTER without valid credentials gets a digest
 * challenge (RFC 2617, qop=auth); with them, 200 OK with the expiry, the balance and the
 * currency; with a wrong password, 403. PUBLISH and OPTIONS get 200.
 */
public class SipSwitch implements Closeable {
    private static final String REALM = "switch";
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))");

    private final DatagramSocket socket;
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    /** The time each registered user's registration ends. */
    private final Map<String, Long> registrations = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();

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

    public boolean isRegistered(String user) {
        Long until = registrations.get(user);
        return until != null && until > System.currentTimeMillis();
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
                String reply = handle(request);
                if (reply != null) {
                    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            } catch (IOException | RuntimeException e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    private String handle(String request) {
        if (request.startsWith("SIP/2.0")) {
            return null;
        }
        String method = request.substring(0, request.indexOf(' '));
        switch (method) {
            case "REGISTER":
                return register(request);
            case "PUBLISH":
                return reply(request, "200 OK", "SIP-ETag: " + UUID.randomUUID() + "\r\n");
            case "OPTIONS":
                return reply(request, "200 OK", "");
            default:
                return reply(request, "501 Not Implemented", "");
        }
    }

    private String register(String request) {
        String user = uriUser(header(request, "From"));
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
        if (!nonces.remove(nonce)) {
            return challenge(request);
        }
        String[] account = accounts.get(user);
        if (account == null || !expectedResponse(user, account[0], params).equals(params.get("response"))) {
            return reply(request, "403 Forbidden", "");
        }
        int expiry = Integer.parseInt(header(request, "Expires").trim());
        if (expiry == 0) {
            registrations.remove(user);
        } else {
            registrations.put(user, System.currentTimeMillis() + expiry * 1000L);
        }
        return reply(request, "200 OK", "Contact: " + header(request, "Contact").replaceAll(";expires=\\d+", "")
                + ";expires=" + expiry + "\r\nExpires: " + expiry + "\r\nBalance: " + account[1]
                + "\r\nX-iTelSwitchPlus: Currency=" + account[2] + "\r\n");
    }

    private String challenge(String request) {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        nonces.add(nonce);
        return reply(request, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\""
                + nonce + "\", opaque=\"" + Integer.toHexString(REALM.hashCode()) + "\", qop=\"auth\", algorithm=MD5\r\n");
    }

    private static String expectedResponse(String user, String password, Map<String, String> params) {
        String ha1 = md5Hex(user + ":" + REALM + ":" + password);
        String ha2 = md5Hex("REGISTER:" + params.get("uri"));
        if (params.containsKey("qop")) {
            return md5Hex(ha1 + ":" + params.get("nonce") + ":" + params.get("nc") + ":" + params.get("cnonce") + ":"
                    + params.get("qop") + ":" + ha2);
        }
        return md5Hex(ha1 + ":" + params.get("nonce") + ":" + ha2);
    }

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

    private static String md5Hex(String text) {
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
