/*
 * Resumes a request after ApiClient.request's first nonce fetch, holding every argument needed to
 * send it. onNonce passes them and the new nonce to ApiClient.sendWithNonce. That method rejects
 * an empty nonce and otherwise sends again with the same retry count, which, unlike in
 * NonceFetchedHandler, is not raised here.
 */
package app.ion;

import app.callback.ApiCallback;

import com.elvalio.api.fileApi.FormDataType;

import java.util.HashMap;

public final class UploadAfterNonce implements NonceFetcher.NonceCallback {
    public final ApiClient client;

    public final ApiCallback callback;

    public final String path;

    public final HashMap params;

    public final FormDataType formDataType;

    public final HashMap authParams;

    public final int retryCount;

    public final boolean parseJson;

    public UploadAfterNonce(ApiClient apiClient, ApiCallback apiCallback, String path, HashMap params, FormDataType formDataType, HashMap authParams, int retryCount, boolean parseJson) {
        this.client = apiClient;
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
        ApiClient.sendWithNonce(this.retryCount, this.client, this.formDataType, this.callback, this.path, nonce, this.params, this.authParams, this.parseJson);
    }
}
