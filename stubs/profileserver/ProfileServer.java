/*
 * Runs on the JDK's built-in HttpServer and folds the multipart body, a URL-encoded body and the
 * query into one form, each later source overwriting the same names from the earlier ones. Every
 * reply goes out with HTTP 200, failures included, and the outcome travels only in the body as
 * status= or errorCode.
 */
package profileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import sipswitch.SipSwitch;

/**
 * Stand-in for the operator's profile and file server, over HTTP at 127.0.0.1. It keeps each
 * user's profile, profile picture and uploaded chat files, hands out single-use nonces and takes a
 * request only with password = MD5(nonce + user + password). A request is a multipart or URL-encoded
 * form, and the URL's query adds to it. Status replies are text/html, files are not.
 * <ul>
 * <li>service/profilePictureHandler.do answers JSON: getNonce, getProfileInfo and updateData.</li>
 * <li>app/profilePictureHandler.do answers key=value text: getNonce, uploadImage and
 * downloadImage (the picture's bytes).</li>
 * <li>app/UploadDownloadFile.do answers key=value text: getNonce, upload and download (the
 * file's bytes).</li>
 * </ul>
 */
public class ProfileServer implements Closeable {
    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> profiles = new ConcurrentHashMap<>();
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    private final Map<String, String> pictureHashes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final List<String> passwordsSent = new CopyOnWriteArrayList<>();

    public ProfileServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/service/profilePictureHandler.do", exchange -> handle(exchange, this::profile));
        server.createContext("/app/profilePictureHandler.do", exchange -> handle(exchange, this::picture));
        server.createContext("/app/UploadDownloadFile.do", exchange -> handle(exchange, this::file));
        server.start();
    }

    /** The base address, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** For tests: the password field of each request that had one, in order. */
    public List<String> passwordsSent() {
        return passwordsSent;
    }

    public void addAccount(String user, String password) {
        passwords.put(user, password);
        profiles.put(user, new ConcurrentHashMap<>());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private interface Handler {
        byte[] answer(Map<String, byte[]> form);
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        byte[] reply;
        try {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, byte[]> form = parseMultipart(contentType, body);
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                form.putAll(parseEncoded(new String(body, StandardCharsets.UTF_8)));
            }
            form.putAll(parseEncoded(exchange.getRequestURI().getRawQuery()));
            if (form.containsKey("password")) {
                passwordsSent.add(text(form, "password"));
            }
            reply = handler.answer(form);
        } catch (RuntimeException e) {
            reply = "status=-1".getBytes(StandardCharsets.UTF_8);
        }
        // Status replies are text/html, as the clients tell them from a file's bytes.
        String start = new String(reply, 0, Math.min(7, reply.length), StandardCharsets.UTF_8);
        boolean text = start.startsWith("status=") || start.startsWith("{");
        exchange.getResponseHeaders().set("Content-Type", text ? "text/html" : "application/octet-stream");
        // Each reply ends its connection and says so, so no client sends on a connection being closed.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The fields of a URL-encoded form or query. */
    private static Map<String, byte[]> parseEncoded(String encoded) {
        Map<String, byte[]> form = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int at = pair.indexOf('=');
                // A pair with no '=' or an empty name is dropped; form decoding under the URL
                // standard keeps such a pair, with an empty value.
                if (at > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return form;
    }

    private static String text(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private String newNonce() {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        nonces.add(nonce);
        return nonce;
    }

    /** Whether the request carries a nonce handed out and the user's password digest with it. */
    private boolean authorized(String user, String nonce, String digest) {
        String password = user == null ? null : passwords.get(user);
        return password != null && nonce != null && nonces.remove(nonce) && SipSwitch.md5Hex(nonce + user + password).equals(digest);
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private byte[] profile(Map<String, byte[]> form) {
        String user = text(form, "username");
        if ("getNonce".equals(text(form, "requesttype"))) {
            return utf8("{\"errorCode\":0,\"nonce\":\"" + newNonce() + "\"}");
        }
        if (!authorized(user, text(form, "nonce"), text(form, "password"))) {
            return utf8("{\"errorCode\":103}");
        }
        Map<String, String> profile = profiles.get(user);
        if ("1".equals(text(form, "updateData"))) {
            for (String field : new String[] {"name", "emailID", "gender", "dateOfBirth"}) {
                if (form.containsKey(field)) {
                    profile.put(field, text(form, field));
                }
            }
            return utf8("{\"errorCode\":0}");
        }
        StringBuilder info = new StringBuilder("{\"errorCode\":0,\"profileInfo\":{");
        String separator = "";
        for (Map.Entry<String, String> field : profile.entrySet()) {
            String value = field.getValue().replace("\\", "\\\\").replace("\"", "\\\"");
            info.append(separator).append('"').append(field.getKey()).append("\":")
                    .append(field.getKey().equals("gender") ? value : "\"" + value + "\"");
            separator = ",";
        }
        return utf8(info.append("}}").toString());
    }

    private byte[] picture(Map<String, byte[]> form) {
        String user = text(form, "username");
        switch (String.valueOf(text(form, "requesttype"))) {
            case "getNonce":
                // 112: send the picture; 111: the server holds this picture already.
                boolean held = user != null && String.valueOf(text(form, "hash")).equals(pictureHashes.get(user));
                return utf8("status=" + (held ? 111 : 112) + ",nonce=" + newNonce());
            case "uploadImage":
                if (!authorized(user, text(form, "nonce"), text(form, "password"))) {
                    return utf8("status=109");
                }
                if (form.containsKey("imageFile")) {
                    pictures.put(user, form.get("imageFile"));
                    pictureHashes.put(user, String.valueOf(text(form, "hash")));
                }
                return utf8("status=0");
            case "downloadImage":
                if (!authorized(user, text(form, "nonce"), text(form, "password"))) {
                    return utf8("status=109");
                }
                byte[] picture = pictures.get(String.valueOf(text(form, "targetUsername")));
                return picture == null ? utf8("status=113") : picture;
            default:
                return utf8("status=101");
        }
    }

    private byte[] file(Map<String, byte[]> form) {
        String user = form.containsKey("username") ? text(form, "username") : text(form, "user");
        if ("getNonce".equals(text(form, "requesttype"))) {
            return utf8("status=0,nonce=" + newNonce());
        }
        if (!authorized(user, text(form, "nonce"), text(form, "password"))) {
            return utf8("status=109");
        }
        if ("upload".equals(text(form, "requestType"))) {
            String name = UUID.randomUUID() + "_" + text(form, "filename:newFile");
            files.put(name, form.get("newFile"));
            return utf8("status=0,file=" + name);
        }
        byte[] file = files.get(String.valueOf(text(form, "filename")));
        return file == null ? utf8("status=113") : file;
    }

    /**
     * The parts of a multipart/form-data body by name; a file part's name is also kept as
     * "filename:" + its field name.
     */
    static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> form = new HashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return form;
        }
        byte[] delimiter = ("--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            // Part headers are taken to start right after a two-byte CRLF following the delimiter,
            // and each body to end two bytes before the next delimiter; padding that RFC 2046
            // allows after a delimiter is not skipped.
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String name = parameter(headers, "name");
            if (name != null) {
                form.put(name, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
                String filename = parameter(headers, "filename");
                if (filename != null) {
                    form.put("filename:" + name, filename.getBytes(StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
        return form;
    }

    private static String parameter(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + key + "=\"");
        }
        if (at < 0) {
            return null;
        }
        // Only quoted values are read; a parameter given as a bare token, or as filename*, which
        // RFC 7578 and RFC 2183 headers may carry, counts as absent.
        int from = at + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] token, int from) {
        outer:
        for (int i = from; i <= data.length - token.length; i++) {
            for (int j = 0; j < token.length; j++) {
                if (data[i + j] != token[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
