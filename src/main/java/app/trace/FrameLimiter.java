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

    public StackTraceElement[] trim(StackTraceElement[] stackTraceElementArr) {
        if (stackTraceElementArr.length <= this.maxDepth) {
            return stackTraceElementArr;
        }
        return Arrays.copyOf(stackTraceElementArr, this.maxDepth);
    }
}
