package util.stacktrace;

/**
 * Trim a stack trace to at most 1024 elements by dropping the middle elements
 * such that the start and end of the trace remain.
 */
public final class HeadTailStackTraceTrimmer implements TraceTrimmer {
    /**
     * Fixed limit; the constructor takes no size.
     */
    private final int maxLength = 1024;

    @Override
    public final StackTraceElement[] trim(StackTraceElement[] stackTrace) {
        if (stackTrace.length <= maxLength)
            return stackTrace;

        // the head gets the extra element when maxLength is odd
        int half = maxLength / 2;
        int headSize = maxLength - half;
        StackTraceElement[] newStackTrace = new StackTraceElement[maxLength];
        System.arraycopy(stackTrace, 0, newStackTrace, 0, headSize);
        // Tail copy starts maxLength/2 from the end. For 3000 elements, indexes 0..511 and
        // 2488..2999 are kept.
        System.arraycopy(stackTrace, ((stackTrace.length - half)), newStackTrace, headSize, half);

        return newStackTrace;
    }
}
