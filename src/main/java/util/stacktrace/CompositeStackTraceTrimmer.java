package util.stacktrace;

/**
 * Applies each trimmer in turn to the original stack trace until the result holds at most
 * 1024 elements. If none of them gets it that short, the middle of the last result is cut out.
 */
public final class CompositeStackTraceTrimmer implements TraceTrimmer {
    /**
     * Tried in array order; the first one whose result has at most 1024 elements wins.
     */
    private final TraceTrimmer[] trimmers;
    private final HeadTailStackTraceTrimmer fallbackTrimmer;

    /** must be inserted from highest to lowest priority */
    public CompositeStackTraceTrimmer(TraceTrimmer... trimmers) {
        this.trimmers = trimmers;
        this.fallbackTrimmer = new HeadTailStackTraceTrimmer();
    }

    @Override
    public final StackTraceElement[] trim(StackTraceElement[] stackTrace) {
        // Short traces come back as the same array, and no trimmer is called.
        if (stackTrace.length <= 1024)
            return stackTrace;

        StackTraceElement[] trimmedStack = stackTrace;
        for (TraceTrimmer trimmer : trimmers) {
            if (trimmedStack.length <= 1024)
                break;

            // Each trimmer gets the original trace, not the previous result, so trimmers never
            // chain. Only the last result tried can reach the fallback.
            trimmedStack = trimmer.trim(stackTrace);
        }

        return trimmedStack.length > 1024 ? fallbackTrimmer.trim(trimmedStack) : trimmedStack;
    }
}
