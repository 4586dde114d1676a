package com.elvovia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.elvovia.manager.NearbySearchManager;
import com.elvovia.manager.StartupManager;
import com.elvovia.sodacard.MainApplication;
import com.elvovia.util.PrefUtility;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import backend.BackendServer;

/**
 * Test plumbing: the backend stand-in on the port the DEV setting names, the app pointed at it,
 * static state of the app reset between tests, and waiting for the main looper.
 */
public final class TestSupport {

    /** Classes whose static fields hold caches and singletons that outlive a test's application. */
    private static final String[] STATEFUL = {
            "com.elvovia.util.PrefUtility", "com.elvovia.util.WifiUtility",
            "com.elvovia.manager.ProfileManager", "com.elvovia.manager.StartupManager",
            "com.elvovia.manager.LinkManager", "com.elvovia.manager.OrderManager",
            "com.elvovia.manager.SodaProximityManager", "com.elvovia.manager.ConnectivityManager",
            "com.elvovia.proximity.ProximityManager", "com.elvovia.proximity.WifiProximityManager",
            "com.elvovia.location.LocationManager", "com.elvovia.base.MainApplication",
            "com.elvovia.sodacard.MainApplication", "com.androidquery.datastore.Datastore",
            "com.facebook.AccessToken",
    };

    private static BackendServer backend;

    private TestSupport() {
    }

    /** Starts the backend stand-in once per run and points the app at it (server_name = DEV). */
    public static BackendServer backend() {
        resetStatics();
        if (backend == null) backend = BackendServer.start(8089);
        PrefUtility.put("server_name", "DEV");
        // Installed from the store: HockeyApp's update check (a fixed host) is skipped, as on store builds.
        Application app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        // the sound of the points popup (AlertUtil.showPopupPoint) for the media player shadow
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.soda.mobile.android/"
                + com.soda.mobile.android.R.raw.win_effect), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return backend;
    }

    /** Clears static collections and nulls static references of the stateful classes. */
    public static void resetStatics() {
        for (String name : STATEFUL) {
            try {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || f.getType().isPrimitive()
                            || f.getType() == String.class || f.getType().isArray()) continue;
                    f.setAccessible(true);
                    Object value = f.get(null);
                    if (value instanceof Map) ((Map<?, ?>) value).clear();
                    else if (value instanceof Collection) ((Collection<?>) value).clear();
                    else f.set(null, null);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        set(NearbySearchManager.class, "ourInstance", newInstance(NearbySearchManager.class));
        MainApplication.mTracker = MainApplication.getDefaultTracker();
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

    private static <T> T newInstance(Class<T> cls) {
        try {
            java.lang.reflect.Constructor<T> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Fetches and keeps the startup data, as the app's first start does before anyone signs in. */
    public static void startupData() {
        AtomicBoolean loaded = new AtomicBoolean();
        StartupManager.getDefault().check(Robolectric.buildActivity(Activity.class).setup().get(), json -> loaded.set(true));
        waitFor(loaded::get);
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

    /** Waits until the given screen has been started (skipping other starts) and returns its intent. */
    public static Intent started(ContextWrapper from, Class<?> screen) {
        return started(from, i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()));
    }

    /** Waits until an intent of the given action (a chooser, a mail, a link) has been started, skipping other starts. */
    public static Intent started(ContextWrapper from, String action) {
        return started(from, i -> action.equals(i.getAction()));
    }

    private static Intent started(ContextWrapper from, Predicate<Intent> wanted) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (wanted.test(i)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The given screen, once started (as started() finds it), created and shown. */
    public static <T extends Activity> T opened(ContextWrapper from, Class<T> screen) {
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    /** Set-up and tear-down of the sign-in tests: the backend stand-in, and the Facebook account a test named cleared. */
    public abstract static class SignedOut {

        protected BackendServer backend;

        @Before
        public void setUp() {
            backend = backend();
        }

        @After
        public void tearDown() {
            System.clearProperty("facebook.userId");
            System.clearProperty("facebook.token");
        }
    }
}
