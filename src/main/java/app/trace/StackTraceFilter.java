/*
 * Contract for reducing a stack trace to the frames worth keeping.
 */
package app.trace;

public interface StackTraceFilter {
    StackTraceElement[] trim(StackTraceElement[] stackTrace);
}
