/*
 * Holds one global flag in a static field; the class cannot be instantiated.
 */
package lifecycle;

/** What the app knows of its own place on the screen. */
public final class AppState {
    /** Set when the user leaves the app for another with the home key. */
    public static boolean userLeftApp;

    private AppState() {
    }
}
