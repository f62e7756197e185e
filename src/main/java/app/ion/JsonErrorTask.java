/*
 * ResponseHandler posts this to the main looper when a JSON reply was required but the body would
 * not parse. It passes the parse error's message to onError.
 */
package app.ion;

import app.callback.ApiCallback;

import org.json.JSONException;

public final class JsonErrorTask implements Runnable {
    public final ApiCallback callback;
    public final JSONException exception;

    public JsonErrorTask(ApiCallback apiCallback, JSONException exception) {
        this.callback = apiCallback;
        this.exception = exception;
    }

    @Override
    public final void run() {
        this.callback.onError(this.exception.getMessage());
    }
}
