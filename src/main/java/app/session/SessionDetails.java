package app.session;

/** The details of a recorded session; a SessionData carries them. */
public final class SessionDetails {
}
