/*
 * ApiClient.request posts this to the main looper once the retry count reaches five, reporting a
 * fixed nonce error.
 */
package app.ion;

import app.callback.ApiCallback;

public final class NonceParseErrorTask implements Runnable {
    public final ApiCallback callback;

    public NonceParseErrorTask(ApiCallback apiCallback) {
        this.callback = apiCallback;
    }

    @Override
    public final void run() {
        this.callback.onError("Nonce cannot be parsed for some reason");
    }
}
