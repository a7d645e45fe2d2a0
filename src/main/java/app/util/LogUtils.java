/*
 * Logging entry points with empty bodies, so every call does nothing.
 */
package app.util;

public class LogUtils {
    public static void logMessage(String message) {
    }

    public static void logError(Exception exc) {
    }
}
