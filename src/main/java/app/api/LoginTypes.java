package app.api;

public class RequestIds {
    public static int firstId = 1;
    public static int lastId = 0;
}
