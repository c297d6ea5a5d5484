package others.screen

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper's tasks until [done] holds (view models resume on Dispatchers.Main, whose
 * tasks Robolectric runs only when the looper is idled); fails after [timeoutMillis].
 */
fun awaitMain(timeoutMillis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
