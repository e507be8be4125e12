package us.brivitra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Runs the main looper (and its clock) while worker threads and servers answer. */
public final class MainLooper {
    private MainLooper() {
    }

    /** Runs the main looper, 100 ms of its clock a step, until cond holds; 20 s of real time at most. */
    public static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20_000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** Runs the main looper until value gives something, and gives it. */
    public static <T> T poll(Supplier<T> value) {
        AtomicReference<T> v = new AtomicReference<>();
        until(() -> {
            v.set(value.get());
            return v.get() != null;
        });
        return v.get();
    }
}
