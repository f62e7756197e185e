/*
 * ResponseHandler posts this to the main looper when a non-JSON reply is allowed but the reply is
 * null.
 */
package app.ion;

import app.callback.ApiCallback;

public final class NullResponseTask implements Runnable {
    public final ApiCallback callback;

    public NullResponseTask(ApiCallback apiCallback) {
        this.callback = apiCallback;
    }

    @Override
    public final void run() {
        this.callback.onError("Got Null Response");
    }
}
