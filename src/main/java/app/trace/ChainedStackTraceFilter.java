/*
 * Shortens a stack trace to at most maxDepth frames. Each filter runs on the full trace in turn
 * until one result fits. If none fits, the last result goes to a FrameLimiter built with the same
 * depth.
 */
package app.trace;

public class ChainedStackTraceFilter implements StackTraceFilter {
    private final StackTraceFilter[] filters;
    private final int maxDepth;
    private final FrameLimiter trimmer;

    public ChainedStackTraceFilter(int maxDepth, StackTraceFilter... filters) {
        this.maxDepth = maxDepth;
        this.filters = filters;
        this.trimmer = new FrameLimiter(maxDepth);
    }

    public StackTraceElement[] trim(StackTraceElement[] stackTrace) {
        if (stackTrace.length <= this.maxDepth) {
            return stackTrace;
        }
        StackTraceElement[] trimmed = stackTrace;
        // Each filter is tried on the original trace until one gets it short enough.
        for (StackTraceFilter filter : this.filters) {
            if (trimmed.length <= this.maxDepth) {
                break;
            }
            trimmed = filter.trim(stackTrace);
        }
        // Example with maxDepth 50: filter results of 80 and then 70 frames leave 70 frames for
        // the limiter.
        return trimmed.length > this.maxDepth ? this.trimmer.trim(trimmed) : trimmed;
    }
}
