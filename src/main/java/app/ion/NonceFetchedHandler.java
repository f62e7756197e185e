/*
 * Resumes a request after ResponseHandler.refreshNonce fetches a nonce, holding every argument
 * needed to send it again. A null nonce ends the request with NullNonceTask's error on the main
 * thread. Otherwise the nonce becomes ApiClient's shared nonce and the request is sent again with
 * the retry count raised by one. Repeated refreshes therefore reach ApiClient.request's limit of
 * five.
 */
package app.ion;

import android.os.Handler;
import android.os.Looper;

import app.callback.ApiCallback;

import com.elvalio.api.fileApi.FormDataType;

import java.util.HashMap;

public final class NonceFetchedHandler implements NonceFetcher.NonceCallback {
    public final ResponseHandler responseHandler;

    public final ApiCallback callback;

    public final String path;

    public final HashMap params;

    public final FormDataType formDataType;

    public final HashMap authParams;

    public final int retryCount;

    public final boolean parseJson;

    public NonceFetchedHandler(ResponseHandler responseHandler, ApiCallback apiCallback, String path, HashMap params, FormDataType formDataType, HashMap authParams, int retryCount, boolean parseJson) {
        this.responseHandler = responseHandler;
        this.callback = apiCallback;
        this.path = path;
        this.params = params;
        this.formDataType = formDataType;
        this.authParams = authParams;
        this.retryCount = retryCount;
        this.parseJson = parseJson;
    }

    @Override
    public final void onNonce(String nonce) {
        ResponseHandler responseHandler = this.responseHandler;
        ApiCallback apiCallback = this.callback;
        String path = this.path;
        HashMap params = this.params;
        FormDataType formDataType = this.formDataType;
        HashMap authParams = this.authParams;
        int retryCount = this.retryCount;
        boolean parseJson = this.parseJson;
        if (nonce == null) {
            new Handler(Looper.getMainLooper()).post(new NullNonceTask(apiCallback));
            return;
        }
        // Stored before sending again, because ApiClient.request reads the shared field to decide
        // whether to fetch a nonce and to hash the password.
        ApiClient.nonce = nonce;
        retryCount++;
        responseHandler.client.request(retryCount, formDataType, apiCallback, path, params, authParams, parseJson);
    }
}
