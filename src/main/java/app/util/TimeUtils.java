/*
 * Turns millisecond or second counts into zero-padded clock strings and turns timestamps into
 * date-time text. The shared formatter is guarded by a synchronized method.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static synchronized String formatDuration(Long millis) {
        if (millis == null || millis < 0) {
            return "00:00:00";
        }
        // Example: 3,725,000 ms is 3725 s, giving 1 hour with 125 s left, so the result is
        // "01:02:05"; hours past 99 print in full.
        long totalSeconds = millis / 1000;
        StringBuffer stringBuffer = new StringBuffer("");
        long hours = totalSeconds / 3600;
        if (hours < 10) {
            stringBuffer.append("0");
        }
        stringBuffer.append(hours);
        stringBuffer.append(":");
        long minutes = (totalSeconds % 3600) / 60;
        if (minutes < 10) {
            stringBuffer.append("0");
        }
        stringBuffer.append(minutes);
        stringBuffer.append(":");
        long seconds = (totalSeconds % 3600) % 60;
        if (seconds < 10) {
            stringBuffer.append("0");
        }
        stringBuffer.append(seconds);
        return stringBuffer.toString();
    }

    // Formats seconds as HH:mm:ss; with whole days, dayFormat is the format for (days, time).
    public static String formatElapsed(long totalSeconds, String dayFormat) {
        // Example: 90,061 s is 1 day with 3661 s left, so time is "01:01:01", and a dayFormat of
        // "%s d %s" yields "1 d 01:01:01".
        long days = totalSeconds / 86400;
        long rest = totalSeconds - (86400 * days);
        long hours = rest / 3600;
        long minutes = (rest - (3600 * hours)) / 60;
        long seconds = rest % 60;
        String time = (hours > 9 ? "" : "0") + hours + ":" + (minutes > 9 ? "" : "0") + minutes + ":" + (seconds > 9 ? "" : "0") + seconds;
        if (days > 0) {
            time = String.format(dayFormat, String.valueOf(days), time);
        }
        return time;
    }

    /**
     * Synchronized because the shared SimpleDateFormat is not safe for concurrent use; it formats
     * in the device's default time zone.
     */
    public static synchronized String formatTimestamp(Long millis) {
        if (millis == null) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return DATE_TIME_FORMAT.format(calendar.getTime());
    }

    public static long currentTimeSeconds() {
        // Integer division drops the millisecond part, so 1,500 ms reads as 1 s.
        return new Date().getTime() / 1000;
    }
}
