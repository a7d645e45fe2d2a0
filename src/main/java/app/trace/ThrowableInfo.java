package app.trace;

public class ThrowableInfo {
    public final ThrowableInfo cause;
    public final String className;
    public final String message;
    public final StackTraceElement[] stackTrace;

    public ThrowableInfo(Throwable th, StackTraceFilter stackTraceFilter) {
        this.message = th.getLocalizedMessage();
        this.className = th.getClass().getName();
        this.stackTrace = stackTraceFilter.trim(th.getStackTrace());
        Throwable cause2 = th.getCause();
        this.cause = cause2 != null ? new ThrowableInfo(cause2, stackTraceFilter) : null;
    }
}
