/*
 * One method takes a stack trace array and returns the trimmed array.
 */
package util.stacktrace;

/** Shortens a stack trace that is too deep to keep whole. */
public interface TraceTrimmer {
    StackTraceElement[] trim(StackTraceElement[] stackTrace);
}
