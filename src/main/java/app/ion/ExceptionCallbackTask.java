/*
 * ResponseHandler.onError posts this to the main looper to pass the exception's message to the
 * caller's onError. An exception without a message passes null.
 */
package app.ion;

import app.callback.ApiCallback;

public final class ExceptionCallbackTask implements Runnable {
    public final ApiCallback callback;
    public final Exception exception;

    public ExceptionCallbackTask(ApiCallback apiCallback, Exception exception) {
        this.callback = apiCallback;
        this.exception = exception;
    }

    @Override
    public final void run() {
        this.callback.onError(this.exception.getMessage());
    }
}
