/*
 * Robolectric shadow for VpnService.Builder. Each configuration call appends to this instance's
 * lists, or sets mtu, and returns the real builder so the app's chained calls keep going.
 * establish records this builder in a static field and returns a descriptor on /dev/null, or
 * returns null while failEstablish is set. The static fields outlive a test, so reset must run
 * before each use, as AppHost.startApp does.
 */
package com.fenvezo.lunavpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's VPN device: records what the app configures on a VpnService.Builder and hands out a
 * descriptor from establish (none while establishing is made to fail).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * The builder of the last interface that was established.
     */
    public static ShadowVpnBuilder established;
    /**
     * While true, establish returns null and leaves established as it was.
     */
    public static boolean failEstablish;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApps = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    /**
     * Stays 0 until the app calls setMtu.
     */
    public int mtu;

    /**
     * Returning the real builder lets a chain go on to the next shadowed method.
     */
    @RealObject
    private VpnService.Builder builder;

    public static void reset() {
        established = null;
        failEstablish = false;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // getApplicationInfo throws NameNotFoundException for a package the host device does not
        // have, so a test must install the package first, for example with AppHost.install.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        if (failEstablish) {
            return null;
        }
        // Tests read established to inspect the configuration the app used last.
        established = this;
        // /dev/null opened read-write is a real descriptor that reads as end of file and swallows
        // writes, which is enough for code that takes or detaches it.
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
