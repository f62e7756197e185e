package app.session;

/** The application a recorded session belongs to; a SessionData carries it. */
public final class ApplicationInfo {
}
