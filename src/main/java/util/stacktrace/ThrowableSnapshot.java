package util.stacktrace;

/**
 * Holds only necessary data from a throwable and its causes.
 */
public final class ThrowableSnapshot {
    public final String message;
    public final String className;
    public final StackTraceElement[] stackTrace;
    public final ThrowableSnapshot cause;

    /**
     * Copies the message, class name and trimmed stack trace of the throwable, and does the same
     * for each of its causes.
     */
    public ThrowableSnapshot(Throwable input, TraceTrimmer trimmer) {
        // May be null when the throwable has no message.
        message = input.getLocalizedMessage();
        className = input.getClass().getName();
        // Every level of the cause chain is trimmed with the same trimmer.
        stackTrace = trimmer.trim(input.getStackTrace());
        Throwable innerCause = input.getCause();
        // Recurses once per cause and stops where getCause returns null.
        cause = innerCause != null ? new ThrowableSnapshot(innerCause, trimmer) : null;
    }
}
