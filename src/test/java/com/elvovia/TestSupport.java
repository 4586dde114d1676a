package com.elvovia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvovia.util.PrefUtility;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Test plumbing: the backend stand-in on the port the DEV setting names, the app pointed at it,
 * static caches of the app reset between tests, and waiting for the main looper.
 */
public final class TestSupport {

    private static BackendServer backend;

    private TestSupport() {
    }

    /** Starts the backend stand-in once per run and points the app at it (server_name = DEV). */
    public static BackendServer backend() {
        resetStatics();
        if (backend == null) backend = BackendServer.start(8089);
        PrefUtility.put("server_name", "DEV");
        return backend;
    }

    /** Caches that outlive a test's application in static fields. */
    public static void resetStatics() {
        set(PrefUtility.class, "pref", null);
        set(PrefUtility.class, "deviceId", null);
    }

    public static void set(Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
