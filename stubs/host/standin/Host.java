/*
 * Steps the main looper 100 ms of virtual time at a time, sleeping 20 ms of real time per step so
 * app threads can run, and first creates, starts or destroys the listed services the app asked
 * for.
 */
package standin;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the part of Android that Robolectric leaves to its caller: it runs the main
 * looper, in steps of virtual time, while the app's own threads work, and starts and stops the
 * app's services as the app asks. Services of other classes are only recorded.
 */
public class Host {
    private static final Duration STEP = Duration.ofMillis(100);

    private final List<Class<? extends Service>> mRunnable;
    private final Map<String, ServiceController<? extends Service>> mRunning = new HashMap<>();
    /** Every service start that the app asked for, in order. */
    public final List<Intent> started = new ArrayList<>();

    @SafeVarargs
    public Host(Class<? extends Service>... services) {
        mRunnable = List.of(services);
    }

    /** Runs until the condition holds, or fails after the given virtual time. */
    public void runUntil(BooleanSupplier condition, long millis) {
        // step() always returns false, so only the condition or the time limit ends this loop.
        for (long t = 0; !step(); t += STEP.toMillis()) {
            if (condition.getAsBoolean()) {
                return;
            }
            if (t > millis) {
                throw new AssertionError("the app did not get there in " + millis + " ms");
            }
        }
    }

    /** Runs for the given virtual time. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += STEP.toMillis()) {
            step();
        }
    }

    /** The running service of that class, or null. */
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = mRunning.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    private boolean step() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            start(intent);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = mRunning.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(STEP);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    private void start(Intent intent) {
        for (Class<? extends Service> serviceClass : mRunnable) {
            if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
                ServiceController<? extends Service> controller = mRunning.get(serviceClass.getName());
                if (controller == null) {
                    controller = Robolectric.buildService(serviceClass, intent).create();
                    mRunning.put(serviceClass.getName(), controller);
                }
                controller.withIntent(intent).startCommand(0, started.size());
            }
        }
    }
}
