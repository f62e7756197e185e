/*
 * Sends authenticated form requests to the configured server, fetching a nonce first and hashing
 * the password with it. configure stores the URL and credentials in static fields shared by every
 * caller. request builds the URL, fetches a nonce when none is held, adds the auth fields and
 * hands the send to NetworkHelper. A ResponseHandler then decides between success, failure and
 * another nonce round. configure must run before request, or the URL begins with the text "null".
 */
package app.ion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.callback.ApiCallback;

import com.elvalio.api.fileApi.FormDataType;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Set;

public final class ApiClient {
    private static ApiClient instance = null;

    private static String baseUrl = null;
    private static String username = null;
    private static String password = null;
    /**
     * Empty means no nonce is held, so request fetches one before sending. It is package-visible
     * so response handlers can store a nonce the server sends.
     */
    static String nonce = "";

    private ApiClient() {
    }

    /**
     * Called once the first nonce fetch answers. It stores the nonce and runs request again with
     * the same retry count, which now skips the fetch branch because the nonce is no longer empty.
     */
    public static void sendWithNonce(int retryCount, ApiClient client, FormDataType formDataType, ApiCallback apiCallback, String path, String newNonce, HashMap params, HashMap authParams, boolean parseJson) {
        // An empty nonce would only be fetched again, without end.
        if (TextUtils.isEmpty(newNonce)) {
            new Handler(Looper.getMainLooper()).post(new NonceParseErrorNotifier(apiCallback));
            return;
        }
        nonce = newNonce;
        client.request(retryCount, formDataType, apiCallback, path, params, authParams, parseJson);
    }

    /**
     * Writes the user name and the hashed password under two key names each. The nonce must
     * already be set, because the hash includes it.
     */
    static void addAuthParams(HashMap hashMap) {
        hashMap.put("username", username);
        hashMap.put("user", username);
        hashMap.put("nonce", nonce);
        hashMap.put("password", hashPassword());
        hashMap.put("pass", hashPassword());
    }

    /** Gives the HTTP client its context, as FileApi.init does. */
    public static void init(Context context) {
        NetworkHelper.setContext(context);
    }

    public static void configure(ApiConfig apiConfig) {
        baseUrl = apiConfig.getUrl();
        username = apiConfig.getUserName();
        password = apiConfig.getPassword();
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    private static String hashPassword() {
        return md5Hex(nonce + username + password);
    }

    static String md5Hex(String beforeHashing) {
        try {
            MessageDigest md5Message = MessageDigest.getInstance("MD5");
            md5Message.update(beforeHashing.getBytes("UTF-8"));
            byte[] md5MessageDigest = md5Message.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : md5MessageDigest) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
                // each byte gives two zero-padded digits. The byte 0x0a gives 266, "10a", then
                // "0a"; the byte -1 gives 511, "1ff", then "ff".
                sb.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
            }
            String hashedValue = sb.toString();
            return hashedValue;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return "";
    }

    final void request(int retryCount, FormDataType formDataType, ApiCallback apiCallback, String path, HashMap params, HashMap authParams, boolean parseJson) {
        String url = baseUrl + path;
        // From a retry count of five on, the caller gets the nonce error on the main thread
        // instead of another round.
        if (retryCount >= 5) {
            new Handler(Looper.getMainLooper()).post(new NonceParseErrorTask(apiCallback));
            return;
        }

        if (TextUtils.isEmpty(nonce)) {
            HashMap selected;
            if (authParams != null && authParams.size() != 0) {
                selected = authParams;
            } else {
                selected = new HashMap<>();
                addAuthParams(selected);
            }

            UploadAfterNonce nonceCallback = new UploadAfterNonce(ApiClient.this, apiCallback, path, params, formDataType, selected, retryCount, parseJson);
            // The nonce request goes to the same URL as the real one and is not parsed as JSON.
            // UploadAfterNonce, which holds this request's arguments, is given as its nonce
            // callback.
            NetworkHelper.sendStringRequest(url, selected, null, false, FormDataType.BODY_FORM_DATA, new NonceResponseCallback(nonceCallback));
            return;
        }

        if (params != null) {
            // Auth fields go into the caller's own map, which still holds them after the call.
            // With null params the request carries no auth fields.
            addAuthParams(params);

            {
                StringBuilder sb = new StringBuilder();
                for (String key : (Set<String>) params.keySet()) {
                    String value = (String) params.get(key);
                    if ("password".equals(key) || "pass".equals(key)) {
                        value = "***";
                    }
                    sb.append(key);
                    sb.append(":");
                    sb.append(value);
                    sb.append("\n");
                }
                Log.i("IonRequest", "Postman bulk edit format\n" + sb.toString() + "\n");
            }
        }

        // ResponseHandler receives every argument so it can send this exact request again when the
        // server asks for a new nonce.
        NetworkHelper.sendStringRequest(url, params, null, parseJson, formDataType, new ResponseHandler(ApiClient.this, apiCallback, path, params, formDataType, authParams, retryCount, parseJson, url, null));
    }

    public final void deletePinPermanently(ApiCallback apiCallback) {
        HashMap params = new HashMap<>();
        request(0, FormDataType.BODY_FORM_DATA, apiCallback, "api/v2/pinPermanentDeleteAPI.jsp", params, null, false);
    }
}
