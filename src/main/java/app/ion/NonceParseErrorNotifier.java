/*
 * ApiClient.sendWithNonce posts this to the main looper when the first nonce fetch yields an empty
 * or null nonce.
 */
package app.ion;

import app.callback.ApiCallback;

public final class NonceParseErrorNotifier implements Runnable {
    public final ApiCallback callback;

    public NonceParseErrorNotifier(ApiCallback apiCallback) {
        this.callback = apiCallback;
    }

    @Override
    public final void run() {
        this.callback.onError("Nonce cannot be parsed for some reason");
    }
}
