/*
 * Cuts a stack trace to at most maxDepth frames, keeping the top ones.
 */
package app.trace;

import java.util.Arrays;

/**
 * Keeps the top maxDepth frames of a trace.
 */
public class FrameLimiter implements StackTraceFilter {
    private final int maxDepth;

    public FrameLimiter(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public StackTraceElement[] trim(StackTraceElement[] stackTrace) {
        // Short traces come back as the same array; e.g. 50 frames with maxDepth 10 become a new
        // 10-element copy.
        if (stackTrace.length <= this.maxDepth) {
            return stackTrace;
        }
        return Arrays.copyOf(stackTrace, this.maxDepth);
    }
}
