package com.fenvezo.lunavpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.model.ShipPrefs;

import com.fenvezo.lunavpn.logic.VpnStateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, shared by the tests and the start: what Android does for
 * the app on a device (starting it from its launcher entry, running the services it binds, and
 * opening the screens it starts).
 */
public final class AppHost {
    private AppHost() {
    }

    /**
     * Starts the app as the launcher does, and waits until its config fetch has ended.
     */
    public static Activity startApp() {
        Application app = RuntimeEnvironment.getApplication();
        forgetPrefs();
        runBindable(VpnStateService.class);
        final Activity main = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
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
     * application of its own.
     */
    private static void forgetPrefs() {
        try {
            Field instance = ShipPrefs.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void runBindable(Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, serviceClass);
        Service service = Robolectric.buildService(serviceClass).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens the screen the given one started last.
     */
    public static <T extends Activity> T openStarted(Activity from) {
        return launch(shadowOf(from).getNextStartedActivity());
    }

    /**
     * Runs the main thread's work until the condition holds (ten seconds at most).
     */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > deadline) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
