/*
 * Polls a condition for up to 15 seconds. The main looper is idled before each check so posted
 * work runs, and the thread sleeps 20 ms between checks.
 */
package com.cyreno;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds: requests and trackers finish on other threads. */
public final class Await {
    private Await() {
    }

    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            // The deadline is checked after the condition, so a condition met on the final poll
            // still passes. Exceptions from the condition propagate at once.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }
}
