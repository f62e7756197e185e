/*
 * Each pass checks the condition, then moves the main looper's clock 10 ms ahead and sleeps 10 ms
 * of real time so other threads can progress too. The deadline is measured in real time with
 * System.nanoTime, not in looper time.
 */
package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper, its clock going on, until the condition holds; fails after 10 s or the given time. */
public final class Waiting {
    private Waiting() {
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, Duration.ofSeconds(10));
    }

    public static void waitFor(BooleanSupplier condition, Duration limit) throws InterruptedException {
        long deadline = System.nanoTime() + limit.toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // A last idle runs tasks posted during the final pass before the condition is read once
        // more. A condition still false at the deadline fails this assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
