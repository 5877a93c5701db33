/*
 * Polls a condition for tests, running the main looper's posted tasks before each check and
 * sleeping 10 ms between rounds. After 15 seconds it fails, and the error names the latest toast
 * to help find the cause.
 */
package org.example.chease;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

/** Idles the main looper until a condition holds, so that background HTTP calls can post back. */
final class Wait {
    private Wait() {}

    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time; last toast: "
                    + ShadowToast.getTextOfLatestToast());
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
