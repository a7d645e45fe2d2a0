package app.api;

/**
 * Two mutable int codes: signIn is 1 and none is 0.
 */
public class LoginTypes {
    public static int signIn = 1;
    public static int none = 0;
}
