/*
 * NonceFetchedHandler posts this to the main looper when a nonce refresh yields null.
 */
package app.ion;

import app.callback.ApiCallback;

public final class NullNonceTask implements Runnable {
    public final ApiCallback callback;

    public NullNonceTask(ApiCallback apiCallback) {
        this.callback = apiCallback;
    }

    @Override
    public final void run() {
        this.callback.onError("Nonce cannot be fetched. Nonce is null");
    }
}
