package stubserver

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** For tests: runs [block] off the main thread while the main looper keeps running; its result, or its failure thrown. */
fun <T> CoroutineScope.callWhileLooping(block: suspend () -> T): T {
    val deferred = async { runCatching { block() } }
    while (!deferred.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    return runBlocking { deferred.await() }.getOrThrow()
}
