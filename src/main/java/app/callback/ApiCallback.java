/*
 * Callers implement both methods, and each one reports a request's outcome as text.
 */
package app.callback;

/** The outcome of an app.ion call, on the main thread: the server's reply, or why it failed. */
public interface ApiCallback {
    void onSuccess(String response);

    void onError(String message);
}
