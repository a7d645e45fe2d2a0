package app.util;

public class LogUtils {
    public static void logMessage(String str) {
    }

    public static void logError(Exception exc) {
    }
}
