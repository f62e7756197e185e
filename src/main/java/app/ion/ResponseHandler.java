/*
 * Judges a server reply for ApiClient.request and sends the same request again when the server
 * asks for a new nonce. It keeps every argument of the original call. onResponse reads a status
 * code and reports success or failure on the main thread. For a nonce code it stores the nonce and
 * calls ApiClient.request again with the retry count raised, or uses refreshNonce when the reply
 * has no nonce. onError covers a failed send.
 */
package app.ion;

import android.os.Handler;
import android.os.Looper;

import app.callback.ApiCallback;

import com.elvalio.api.fileApi.FormDataType;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class ResponseHandler extends RequestCallback {

    final ApiClient client;

    final ApiCallback callback;

    final String path;

    final HashMap params;

    final FormDataType formDataType;

    final HashMap authParams;

    final int retryCount;

    final boolean parseJson;

    final String url;

    /**
     * ApiClient.request passes null here; only refreshNonce reads it.
     */
    final String filePath;

    ResponseHandler(ApiClient apiClient, ApiCallback apiCallback, String path, HashMap params, FormDataType formDataType, HashMap authParams, int retryCount, boolean parseJson, String url, String filePath) {
        this.client = apiClient;
        this.callback = apiCallback;
        this.path = path;
        this.params = params;
        this.formDataType = formDataType;
        this.authParams = authParams;
        this.retryCount = retryCount;
        this.parseJson = parseJson;
        this.url = url;
        this.filePath = filePath;
    }

    @Override
    public final void onResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            int status;
            // Keys are tried in this order, so a reply with both "status" and "errorCode" is
            // judged by "status". "result" is the last choice, and a reply with none of these keys
            // goes to onError.
            if (object.has("status")) {
                status = object.getInt("status");
            } else if (object.has("Status")) {
                status = object.getInt("Status");
            } else if (object.has("errorCode")) {
                status = object.getInt("errorCode");
            } else if (object.has("statusCode")) {
                status = object.getInt("statusCode");
            } else if (object.has("status_code")) {
                status = object.getInt("status_code");
            } else {
                if (!object.has("result")) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onError(response));
                    return;
                }
                status = object.getInt("result");
            }
            // Codes 0 and 118 count as success; 106, 108, 109 and 110 start a nonce round; any
            // other code is a failure. For {"status":108,"nonce":"n1"}, the shared nonce becomes
            // n1 and the request is sent again with retryCount + 1.
            if (status == 0 || status == 118) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(response));
                return;
            }
            if (status != 106 && status != 108 && status != 109 && status != 110) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        callback.onError(response);
                    }
                });
                return;
            }
            // the server asks for a new nonce: take it from the response, or fetch one if it is missing
            try {
                JSONObject inner = new JSONObject(response);
                ApiClient.nonce = inner.getString("nonce");

                client.request(retryCount + 1, formDataType, callback, path, params, authParams, parseJson);
            } catch (Exception e) {
                refreshNonce();
            }
        } catch (JSONException e) {
            if (!parseJson) {
                if (response != null) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(response));
                } else {
                    new Handler(Looper.getMainLooper()).post(new NullResponseTask(callback));
                }
            } else {
                new Handler(Looper.getMainLooper()).post(new JsonErrorTask(callback, e));
            }
        }
    }

    public final void refreshNonce() {
        HashMap authParams = this.authParams;
        // Only an empty, non-null map is filled, and it carries the nonce currently held; a null
        // map is sent as it is.
        if (authParams != null && authParams.size() == 0) {
            ApiClient.addAuthParams(authParams);
        }
        NonceFetchedHandler nonceHandler = new NonceFetchedHandler(this, callback, path, params, formDataType, authParams, retryCount, parseJson);
        NetworkHelper.sendStringRequest(url, authParams, filePath, false, FormDataType.BODY_FORM_DATA, new NonceResponseCallback(nonceHandler));
    }

    @Override
    public final void onError(Exception exception) {
        new Handler(Looper.getMainLooper()).post(new ExceptionCallbackTask(callback, exception));
    }
}
