package app.util;

public class UrlUtils {
    public static String toHttp(String str) {
        if (StringUtils.isEmpty(str)) {
            return "";
        }
        if (str.startsWith("http://")) {
            return str;
        }
        if (str.startsWith("https://")) {
            return str.replaceFirst("https://", "http://");
        }
        return "http://" + str;
    }

    public static String toHttps(String str) {
        if (StringUtils.isEmpty(str)) {
            return "";
        }
        if (str.startsWith("https://")) {
            return str;
        }
        if (str.startsWith("http://")) {
            return str.replaceFirst("http://", "https://");
        }
        return "https://" + str;
    }
}
