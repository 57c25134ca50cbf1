/*
 * Part of the host (Robolectric stands in for Android here): on a device SystemClock.sleep really
 * waits, and the app relies on that while its handler threads start. This shadow gives that back:
 * sleep waits for real, then moves Robolectric's clock by the same time.
 */
package pl.dranotra.host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            // Robolectric's paused clock only moves virtual time on; this blocks the thread for
            // real first.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
