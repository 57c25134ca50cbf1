/*
 * Part of the host: does Android's part for the app under Robolectric. It launches the app's
 * launcher activity, creates the services that the app starts, delivers each start intent to
 * onStartCommand, destroys a service on stopService, and keeps the main looper and Robolectric's
 * clock moving in real time.
 */
package pl.dranotra.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;

import pl.dranotra.dranotra.core.UnityBridgeActivity;

public class AndroidHost implements AutoCloseable {

    private static final long TICK_MS = 20;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private ActivityController<UnityBridgeActivity> activity;
    private final Map<String, ActivityController<? extends Activity>> activities = new LinkedHashMap<>();
    private int startId = 0;
    private long lastTick = System.nanoTime();

    public AndroidHost grantLocation() {
        ShadowApplication shadow = shadowOf(app);
        shadow.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return this;
    }

    /** The user allows the app to find and connect to Bluetooth devices. */
    public AndroidHost grantBluetooth() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        return this;
    }

    /** Moves the clock on at once, as when time passes while the app waits. */
    public void advanceClock(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        pump();
    }

    /** Launches the app as the launcher does. */
    public UnityBridgeActivity launch() {
        activity = Robolectric.buildActivity(UnityBridgeActivity.class).setup();
        pump();
        return activity.get();
    }

    /** The app's own activity of that class that the app started last, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T activity(Class<T> cls) {
        ActivityController<? extends Activity> controller = activities.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Delivers what the app asked of the system, then lets time run for one tick. */
    public void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            ServiceController<? extends Service> controller = services.get(component.getClassName());
            if (controller == null) {
                controller = Robolectric.buildService(componentClass(component, Service.class), intent).create();
                services.put(component.getClassName(), controller);
            }
            // One counter serves every service here, whereas Android numbers start ids per
            // service, so one service's ids can skip values.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // Only explicit intents for the app's own package are launched; the first intent naming
        // another package or no component stays queued and ends the loop, where Android would
        // resolve and start it.
        while ((intent = shadowOf(app).peekNextStartedActivity()) != null && intent.getComponent() != null
                && app.getPackageName().equals(intent.getComponent().getPackageName())) {
            shadowOf(app).getNextStartedActivity();
            activities.put(intent.getComponent().getClassName(),
                    Robolectric.buildActivity(componentClass(intent.getComponent(), Activity.class), intent).setup());
        }
        try {
            Thread.sleep(TICK_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        long now = System.nanoTime();
        // Main-looper messages run only here, for the real time elapsed since the last pump, not
        // as they fall due as on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastTick));
        lastTick = now;
    }

    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) pump();
    }

    /** Runs until the condition holds; false when it did not within the time given. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            pump();
        }
        return condition.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> componentClass(ComponentName component, Class<T> base) {
        try {
            return (Class<? extends T>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stops what is still running, as the system does when the app's process ends. The process
     * goes on for a moment after the services are destroyed, so that their threads handle the stop
     * messages already sent to them (Robolectric discards what a background looper still holds
     * at the end of a test).
     */
    @Override
    public void close() {
        pump();
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
        runFor(500);
        for (ActivityController<? extends Activity> controller : activities.values()) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        if (activity != null) activity.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
