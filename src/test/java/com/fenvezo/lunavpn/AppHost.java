package com.fenvezo.lunavpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import app.model.ShipPrefs;

import com.fenvezo.lunavpn.logic.VpnStateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import stubs.api.ApiServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, shared by the tests and the start: what Android does for
 * the app on a device (starting it from its launcher entry, running the services it binds, and
 * opening the screens it starts), and the API server stand-in the app is pointed at.
 */
public final class AppHost {
    /**
     * The fixed addresses in the app's code; requests to them go to a closed port of this machine.
     */
    private static final List<String> FIXED_HOSTS = Arrays.asList("1.1.1.1", "203.0.113.10");
    /**
     * Static, so it outlives a test. startApp replaces or resets all of it.
     */
    private static ApiServer server;
    private static VpnStateService vpnState;
    private static final Map<String, ServiceController<? extends Service>> started = new LinkedHashMap<>();
    private static final Map<Activity, ActivityController<? extends Activity>> screens = new LinkedHashMap<>();

    private AppHost() {
    }

    public static ApiServer server() {
        return server;
    }

    public static VpnStateService vpnState() {
        return vpnState;
    }

    /**
     * Starts the API server stand-in, points the app at it through the preferred gateway, then
     * starts the app as the launcher does and waits until its config fetch has ended.
     */
    public static Activity startApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Requests to the fixed hosts go through a proxy at local port 1, which refuses. They fail
        // fast and never leave the machine. All other hosts are reached directly.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (FIXED_HOSTS.contains(uri.getHost())) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            // Left empty: a failed connection must not change the choice above.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // Stops the previous server so its port and threads are freed before a new one starts.
            if (server != null) {
                server.stop();
            }
            server = new ApiServer("stubs/server/api-data.json");
            String url = server.start("target/api-server.p12", "changeit");
            // commit writes at once, so the app sees the URL when it starts. File and key must
            // match ShipPrefs.
            app.getSharedPreferences("ship_preference", 0).edit().putString("KEY_PREFER_GW_2", url).commit();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The store is rebuilt after the URL is written, so nothing from an earlier test's store
        // is used.
        freshPrefs();
        started.clear();
        screens.clear();
        ShadowVpnBuilder.reset();
        // The user has already allowed the app to set up VPN connections.
        ShadowVpnService.setPrepareResult(null);
        // Bound before the launch, so the screen's bindService finds this service. It is created
        // but never started or destroyed here.
        vpnState = (VpnStateService) runBindable(VpnStateService.class);
        final Activity main = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The config fetch ends either with a message shown or a current location saved. On
        // timeout this returns without failing.
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return text(main, R.id.textMessage).length() > 0
                        || ShipPrefs.getInstance(main).getCurrentLocation() != null;
            }
        });
        return main;
    }

    /**
     * The settings store keeps its first context for the life of the process; each test has an
     * application of its own, so the store is made anew for it.
     */
    public static ShipPrefs freshPrefs() {
        try {
            // Depends on the private field being named instance. A rename ends in
            // IllegalStateException.
            Field instance = ShipPrefs.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return ShipPrefs.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Service runBindable(Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, serviceClass);
        Service service = Robolectric.buildService(serviceClass).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
        return service;
    }

    /**
     * Runs the services the app started: created on the first start, then given each command.
     */
    private static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Loops until the queue is empty, including services started by the commands run here.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Keyed by class name: one instance per service class, created only on its first
            // start.
            ServiceController<? extends Service> controller = started.get(intent.getComponent().getClassName());
            try {
                if (controller == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    controller = Robolectric.buildService(serviceClass, intent).create();
                    started.put(intent.getComponent().getClassName(), controller);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            controller.withIntent(intent).startCommand(0, started.size());
        }
    }

    /**
     * Ends what the app left running (the services it started, the API server).
     */
    public static void stopApp() throws IOException {
        for (ServiceController<? extends Service> controller : started.values()) {
            controller.destroy();
        }
        // Runs work posted while the services were destroyed, before the next test.
        shadowOf(Looper.getMainLooper()).idle();
        started.clear();
        // Needs a prior startApp; server is null afterwards.
        server.stop();
        server = null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup takes the screen through create, start and resume. The idle then runs what
            // those posted.
            ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
            screens.put(controller.get(), controller);
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user leaves the screen (back): it is paused, stopped and destroyed.
     */
    public static void leave(Activity activity) {
        // Only screens opened through launch are known; any other activity makes remove give null.
        screens.remove(activity).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the screen the given one started last.
     */
    public static <T extends Activity> T openStarted(Activity from) {
        // Takes the started intent off the queue. With none, launch fails on a null intent.
        return launch(shadowOf(from).getNextStartedActivity());
    }

    /**
     * Runs the main thread's work, and the services the app starts, until the condition holds
     * (ten seconds at most); the main thread's clock goes on as the real one does.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds in nanoseconds. The condition is not asserted here, so callers check it
        // afterwards.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            runStartedServices();
            // Each round moves the main thread's clock by 20 ms and sleeps 20 ms, keeping the
            // clock near real time. Meanwhile, real network threads get time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean() || System.nanoTime() > deadline) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, as a timeout does.
                return;
            }
        }
    }

    /**
     * Installs an app on the host's device.
     */
    public static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A label without resources, so no resource table is needed for the app.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
