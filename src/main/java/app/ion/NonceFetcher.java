/*
 * Fetches a nonce with a blocking POST through NetworkHelper and reads the reply's "nonce" key.
 * Any failure, whether from the network, a non-JSON body or a missing key, is logged and returns
 * null.
 */
package app.ion;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

final class NonceFetcher {

    static String fetchNonce(String url, HashMap params) {
        try {
            String nonceInner = NetworkHelper.getInstance().sendStringPost(url, params);
            JSONObject inner = new JSONObject(nonceInner);
            String nonce = inner.getString("nonce");
            return nonce;
        } catch (Exception e) {
            Log.i("NONCE","Exception",e);
        }
        return null;
    }


    interface NonceCallback {
        void onNonce(String nonce);
    }
}
