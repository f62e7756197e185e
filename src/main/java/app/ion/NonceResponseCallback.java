/*
 * Turns a request's reply text into a single nonce for a NonceFetcher.NonceCallback. It first
 * reads the reply as a JSON object. Failing that, it reads key=value text converted by
 * NetworkHelper.toJsonFromKeyValues, and it reports null when neither yields a "nonce" string.
 */
package app.ion;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulls "nonce" out of a reply and passes it on. The callback gets null whenever no nonce can be
 * read.
 */
final class NonceResponseCallback extends RequestCallback {

    final NonceFetcher.NonceCallback callback;

    NonceResponseCallback(final NonceFetcher.NonceCallback nonceCallback) {
        this.callback = nonceCallback;
    }

    @Override
    public final void onResponse(String response) {
        // A JSON object reply is tried first. Key=value text is tried only if that fails and the
        // text mentions "nonce".
        try {
            // getString throws when the key is missing, which also sends the reply on to the
            // fallback path.
            JSONObject json = new JSONObject(response);
            String nonce = json.getString("nonce");
            Log.i("NONCE", "Nonce = " + nonce);
            callback.onNonce(nonce);
        } catch (Exception e) {
            // Text without "nonce" anywhere cannot hold the key, so the conversion is skipped for
            // it.
            if (response.contains("nonce")) {
                try {
                    String jsonFromKeyValues = NetworkHelper
                            .toJsonFromKeyValues(response);
                    JSONObject json = new JSONObject(
                            jsonFromKeyValues);
                    String nonce = json.getString("nonce");
                    Log.i("NONCE", "Nonce = " + nonce);
                    callback.onNonce(nonce);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    Log.i("NONCE",
                            "error : nonce parsing failed. No nonce tag on response");
                    callback.onNonce(null);
                }
            } else {
                Log.i("NONCE",
                        "error : nonce parsing failed. No nonce tag on response");
                callback.onNonce(null);
            }
        }
    }

    @Override
    public final void onError(Exception e) {
        // Transport errors are reported as a missing nonce, not as an exception.
        callback.onNonce(null);
    }
}
