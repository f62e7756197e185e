/*
 * A read-only view of a session, with two accessors and no setters.
 */
package app.session;

/** What a recorded session shows of itself: its details and its priority. */
public interface SessionSnapshot {
    SessionDetails getDetails();

    Priority getPriority();
}
