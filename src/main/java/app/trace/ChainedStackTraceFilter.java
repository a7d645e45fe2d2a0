package app.trace;

public class ChainedStackTraceFilter implements StackTraceFilter {
    private final StackTraceFilter[] filters;
    private final int maxDepth;
    private final FrameLimiter trimmer;

    public ChainedStackTraceFilter(int i, StackTraceFilter... stackTraceFilterArr) {
        this.maxDepth = i;
        this.filters = stackTraceFilterArr;
        this.trimmer = new FrameLimiter(i);
    }

    public StackTraceElement[] trim(StackTraceElement[] stackTraceElementArr) {
        if (stackTraceElementArr.length <= this.maxDepth) {
            return stackTraceElementArr;
        }
        StackTraceElement[] stackTraceElementArr2 = stackTraceElementArr;
        // Each filter is tried on the original trace until one gets it short enough.
        for (StackTraceFilter stackTraceFilter : this.filters) {
            if (stackTraceElementArr2.length <= this.maxDepth) {
                break;
            }
            stackTraceElementArr2 = stackTraceFilter.trim(stackTraceElementArr);
        }
        return stackTraceElementArr2.length > this.maxDepth ? this.trimmer.trim(stackTraceElementArr2) : stackTraceElementArr2;
    }
}
