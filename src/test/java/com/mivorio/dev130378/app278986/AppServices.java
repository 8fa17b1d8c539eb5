package com.mivorio.dev130378.app278986;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test harness: plays the part of Android for the app's services. As on a device, one instance of a
 * service class runs at a time: started intents and binds reach that instance; a service that
 * stops itself and is not bound is destroyed, and the next intent creates a new one. java.io.tmpdir
 * is the app's cache directory, as in an app process on a device. For an
 * IntentService it waits until its worker has handled the intent; then it lets the main looper
 * deliver what the service posted (local broadcasts).
 */
final class AppServices {

    /**
     * Keyed by service class: at most one instance per class, as on a device.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Classes with a live bind; start() does not destroy these even after they stop themselves.
     */
    private static final Set<Class<?>> bound = new HashSet<>();
    private static Application application;
    /**
     * Static and never reset, so each startCommand in the run gets a new id; the first is 1.
     */
    private static int startId;

    private AppServices() {
    }

    /** Starts the service the intent names (or hands the intent to its running instance) and returns it once the intent is handled. */
    static <T extends Service> T start(Intent intent) {
        ServiceController<T> controller = controller(intent);
        controller.withIntent(intent).startCommand(0, ++startId);
        T service = controller.get();
        // The worker runs first, then the main looper, because broadcasts the worker posts go out
        // only when the looper runs.
        awaitWorker(service);
        shadowOf(Looper.getMainLooper()).idle();
        // Only a self-stopped, unbound instance is destroyed, so a bound one keeps serving its
        // binder.
        if (shadowOf(service).isStoppedBySelf() && !bound.contains(service.getClass())) {
            running.remove(service.getClass());
            controller.destroy();
        }
        return service;
    }

    /**
     * Starts the service the intent names and returns at once, while an IntentService's worker may still
     * be busy; later intents go to the same instance through the controller (withIntent, startCommand).
     */
    static <T extends Service> ServiceController<T> begin(Intent intent) {
        ServiceController<T> controller = controller(intent);
        // Does not wait for the worker or idle the looper; the caller drives both.
        return controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Runs the service the bind intent names (the running instance, if any) and from now on answers
     * bindService calls with an intent like this one (same action and class) with its binder, as
     * the app's screens bind AudioService. Returns the service.
     */
    static <T extends Service> T bind(Intent intent) {
        ServiceController<T> controller = controller(intent);
        // Marked bound before onBind, so a later start that stops itself does not destroy this
        // instance.
        bound.add(controller.get().getClass());
        // From here on, bindService with a matching intent gets this binder directly.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), controller.get().onBind(intent));
        return controller.get();
    }

    /** Destroys the running instance of the class (as when it is stopped or its process ends). */
    static void stop(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = running.remove(cls);
        bound.remove(cls);
        // When nothing is running, only the bind mark is cleared.
        if (controller != null)
            controller.destroy();
    }

    /** Runs every service the app has started so far, in order; returns how many ran. */
    static int runStarted() {
        int count = 0;
        Intent next;
        // Services started by the ones run here join the queue, so the loop goes on until none are
        // left.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(next);
            count++;
        }
        return count;
    }

    /** Waits until an IntentService's worker thread has nothing left to do. */
    static void awaitWorker(Service service) {
        if (service instanceof IntentService) {
            try {
                // IntentService's worker runs on the looper in this private field; idling it
                // handles every queued intent.
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                shadowOf((Looper) field.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                // A changed field name fails loudly here rather than returning before the worker
                // is done.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The running instance of the intent's service class, created if there is none (per test application). */
    @SuppressWarnings("unchecked")
    private static <T extends Service> ServiceController<T> controller(Intent intent) {
        // Each test gets a new application, so the previous test's instances and binds are
        // dropped.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            running.clear();
            bound.clear();
            // Android points java.io.tmpdir at the cache directory of each app process it starts.
            System.setProperty("java.io.tmpdir", application.getCacheDir().getAbsolutePath());
            // A new app process has none of the cache maps an earlier one registered (AudioCacheService's static registry).
            try {
                Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
                maps.setAccessible(true);
                // A static field, hence the null receiver.
                maps.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        Class<T> cls = (Class<T>) classOf(intent);
        ServiceController<T> controller = (ServiceController<T>) running.get(cls);
        if (controller == null) {
            // create() runs onCreate once; later intents for the class reuse this controller.
            controller = Robolectric.buildService(cls, intent).create();
            running.put(cls, controller);
        }
        return controller;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // The intent must name its component; with no component, getComponent() is null and
            // this throws.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
