package com.fenvezo.lunavpn.logic;

/**
 * Gate for the fetches the IKE engine may ask for while a connection is up (certificate
 * revocation data); the service opens it when charon starts and closes it when charon stops.
 */
public class SimpleFetcher {
    /**
     * Volatile so a change made on one thread is seen at once by the others.
     */
    private static volatile boolean sEnabled;

    public static void enable() {
        sEnabled = true;
    }

    public static void disable() {
        sEnabled = false;
    }
}
