/*
 * A mutable static holder that stays null until something assigns it.
 */
package callbacks;

/** The package server's address, set from the operator's settings when they are loaded. */
public final class ServerUrls {
    public static String url;

    private ServerUrls() {
    }
}
