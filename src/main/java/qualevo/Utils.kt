package qualevo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.time.TimeSource

/**
 * Sets this state to false while [block] runs and back to true afterwards,
 * waiting until at least [minDelay] milliseconds have passed since the start.
 */
suspend fun <T> MutableState<Boolean>.minDisabled(
    minDelay: Long,
    block: suspend () -> T,
): T {
    value = false
    val mark = TimeSource.Monotonic.markNow()

    try {
        return block()
    } finally {
        // With minDelay 300 and a block taking 120 ms, it waits another 180 ms; slower blocks skip
        // the wait.
        val left = minDelay - mark.elapsedNow().inWholeMilliseconds
        if (left > 0) {
            delay(left)
        }
        value = true
    }
}
