package app.util;

public class UrlUtils {
    public static String toHttp(String url) {
        if (StringUtils.isEmpty(url)) {
            return "";
        }
        if (url.startsWith("http://")) {
            return url;
        }
        if (url.startsWith("https://")) {
            return url.replaceFirst("https://", "http://");
        }
        return "http://" + url;
    }

    public static String toHttps(String url) {
        if (StringUtils.isEmpty(url)) {
            return "";
        }
        if (url.startsWith("https://")) {
            return url;
        }
        if (url.startsWith("http://")) {
            return url.replaceFirst("http://", "https://");
        }
        return "https://" + url;
    }
}
