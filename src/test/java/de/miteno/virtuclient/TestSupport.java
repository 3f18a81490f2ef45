package de.miteno.virtuclient;

import android.os.Looper;

import java.lang.reflect.Field;

import de.miteno.virtuballlib.Bluetooth.BtService;
import de.miteno.virtuballlib.Bluetooth.Communicator;
import de.miteno.virtuballlib.game.model.GamesModel;

import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the tests: fresh singletons for each test, reflection on private state. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The app's singletons live on between Robolectric tests; each test starts without them. */
    public static void resetSingletons() throws Exception {
        set(GamesModel.class, null, "mInstance", null);
        set(BtService.class, null, "mInstance", null);
        set(Communicator.class, null, "mInstance", null);
    }

    public static Object get(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    public static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Runs what timers and other threads have posted to the main looper, until the condition holds. */
    public static void waitFor(String what, long timeoutMs, java.util.function.BooleanSupplier condition)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
