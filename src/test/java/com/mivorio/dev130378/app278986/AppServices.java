package com.mivorio.dev130378.app278986;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test harness: plays the part of Android for the app's services. It creates a started service, hands
 * it the intent and, for an IntentService, waits until its worker has handled it; then it lets the main
 * looper deliver what the service posted (local broadcasts).
 */
final class AppServices {

    private AppServices() {
    }

    /** Starts the service the intent names and returns it once the intent is handled. */
    static <T extends Service> T start(Intent intent) {
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) classOf(intent);
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        T service = controller.get();
        awaitWorker(service);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Starts the service the intent names and returns at once, while an IntentService's worker may still
     * be busy; later intents go to the same instance through the controller (withIntent, startCommand).
     */
    static <T extends Service> ServiceController<T> begin(Intent intent) {
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) classOf(intent);
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /** Runs every service the app has started so far, in order; returns how many ran. */
    static int runStarted() {
        int count = 0;
        Intent next;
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
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                shadowOf((Looper) field.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
