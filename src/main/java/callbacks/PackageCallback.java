/*
 * A one-method listener; success codes and error codes share the same callback.
 */
package callbacks;

/**
 * Told how a package request ended: 21, 31, 41 or 51 done (available packages, subscribed,
 * subscribed packages, auto-renew), 3 no nonce, 4 timeout, 5 failure, 6 and 33 unreadable, 32
 * refused.
 */
public interface PackageCallback {
    void onStatusReceived(int code);
}
