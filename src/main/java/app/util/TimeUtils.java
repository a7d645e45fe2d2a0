package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static synchronized String formatDuration(Long l) {
        if (l == null || l.longValue() < 0) {
            return "00:00:00";
        }
        long longValue = l.longValue() / 1000;
        StringBuffer stringBuffer = new StringBuffer("");
        long j = longValue / 3600;
        if ((j < 10)) {
            stringBuffer.append("0");
        }
        stringBuffer.append(j);
        stringBuffer.append(":");
        long j2 = (longValue % 3600) / 60;
        if ((j2 < 10)) {
            stringBuffer.append("0");
        }
        stringBuffer.append(j2);
        stringBuffer.append(":");
        long j3 = (longValue % 3600) % 60;
        if ((j3 < 10)) {
            stringBuffer.append("0");
        }
        stringBuffer.append(j3);
        return stringBuffer.toString();
    }

    // Formats seconds as HH:mm:ss; with whole days, str is the format for (days, time).
    public static String formatElapsed(long j, String str) {
        long j2 = j / 86400;
        long j3 = j - (86400 * j2);
        long j4 = j3 / 3600;
        long j5 = (j3 - (3600 * j4)) / 60;
        long j6 = j3 % 60;
        String str2 = "" + (j4 > 9 ? "" : "0") + j4 + ":" + (j5 > 9 ? "" : "0") + j5 + ":" + (j6 > 9 ? "" : "0") + j6 + "";
        if (j2 > 0) {
            str2 = String.format(str, String.valueOf(j2), str2);
        }
        return str2;
    }

    public static synchronized String formatTimestamp(Long l) {
        if (l == null) {
            return "";
        }
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(l.longValue());
        return DATE_TIME_FORMAT.format(instance.getTime());
    }

    public static long currentTimeSeconds() {
        return new Date().getTime() / 1000;
    }
}
